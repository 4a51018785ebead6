package com.hp.oo.maven.example;

import com.hp.oo.maven.MavenConfiguration;
import com.hp.oo.maven.execution.PluginExecutor;
import com.hp.oo.maven.execution.PluginExecutorImpl;
import com.hp.oo.sdk.execution.proxy.ProxyUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs a plugin goal through PluginExecutorImpl wired as a Spring bean, and prints its result.
 * Arguments: goal groupId artifactId version resultKey [name=value ...]. System properties:
 * repo.local (default ~/.m2/repository), repo.remote (comma-separated URLs; none means offline),
 * repo.credentials (user:password for the remote repositories).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String local = System.getProperty("repo.local", System.getProperty("user.home") + "/.m2/repository");
		String remote = System.getProperty("repo.remote", "");
		String credentials = System.getProperty("repo.credentials");
		Map<String, String> arguments = new HashMap<String, String>();
		// The first five arguments are positional. With fewer than five, the args[...] reads below
		// throw.
		for (int i = 5; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			// The limit of 2 keeps later "=" in the value, so "a=b=c" maps a to "b=c". An argument
			// with no "=" throws ArrayIndexOutOfBoundsException here.
			arguments.put(pair[0], pair[1]);
		}
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean(MavenConfiguration.class,
					() -> new Configuration(local, remote.isEmpty() ? new String[0] : remote.split(",")));
			context.registerBean(ProxyUtils.class);
			context.registerBean(PluginExecutorImpl.class, bean -> bean.getPropertyValues()
					.add("credentialsExist", credentials != null).add("credentials", credentials));
			context.refresh();
			Object result = context.getBean(PluginExecutor.class).execute(args[0], args[1], args[2], args[3], args[4],
					arguments);
			System.out.println(result);
		}
	}

	/**
	 * Offline when no remote repository is given.
	 */
	public static class Configuration implements MavenConfiguration {
		private final String localRepository;
		private final String[] remoteRepositories;

		/**
		 * With no repositories passed, the varargs array is empty rather than null, so isOffLine
		 * returns true.
		 */
		public Configuration(String localRepository, String... remoteRepositories) {
			this.localRepository = localRepository;
			this.remoteRepositories = remoteRepositories;
		}

		public String getLocalRepository() {
			return localRepository;
		}

		public String[] getRemoteRepositories() {
			return remoteRepositories;
		}

		public boolean isOffLine() {
			return remoteRepositories.length == 0;
		}
	}
}
