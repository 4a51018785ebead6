package com.hp.oo.maven;

/**
 * Settings used by PluginExecutorImpl to build its repository session and plugin repositories.
 */
public interface MavenConfiguration {

	/**
	 * path to local dir Ex. ~/.m2/repository
	 */
	String getLocalRepository();

	/**
	 * array of remote repository URLs
	 */
	String[] getRemoteRepositories();

	/**
	 * Whether to work in offline mode (meaning don't use remote repositories).
	 */
	boolean isOffLine();

}
