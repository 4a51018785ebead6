/*
 * Runs one goal of a plugin identified by group, artifact and version, optionally passing
 * arguments and returning one named result value.
 */
package com.hp.oo.maven.execution;

import java.util.Map;

public interface PluginExecutor {

	<T> T execute(String goal, String groupId, String artifactId, String version, String resultKey);

	<T> T execute(String goal, String groupId, String artifactId, String version, String resultKey, Map<String, ?> args);

	void execute(String goal, String groupId, String artifactId, String version);
}
