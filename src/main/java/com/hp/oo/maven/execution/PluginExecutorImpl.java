/*
 * Runs a single Maven plugin goal outside a normal build by assembling a Plexus container, a build
 * plugin manager, a repository session and a placeholder project. The constructor taking a
 * MavenSession reuses that session's parts; the no-argument path instead needs a
 * MavenConfiguration and a call to init(), which builds everything from the configuration. Each
 * execute call then builds a fresh request and session from this shared state, passes args in as
 * user properties, runs the goal through MojoExecutor and reads the result back from the session's
 * user properties. The credentials and proxy settings are read only while init() builds the remote
 * repositories.
 */
package com.hp.oo.maven.execution;

import com.hp.oo.maven.MavenConfiguration;
import com.hp.oo.sdk.execution.proxy.ProxyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.PluginDescriptorCache;
import org.apache.maven.project.MavenProject;
import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.codehaus.plexus.ContainerConfiguration;
import org.codehaus.plexus.DefaultContainerConfiguration;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.PlexusContainerException;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.impl.internal.SimpleLocalRepositoryManager;
import org.sonatype.aether.repository.Authentication;
import org.sonatype.aether.repository.Proxy;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.repository.RepositoryPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.twdata.maven.mojoexecutor.MojoExecutor;

public class PluginExecutorImpl implements PluginExecutor {

	@Autowired
	private MavenConfiguration configuration;
	/**
	 * Optional; when no ProxyUtils is injected, no proxy is set on the remote repositories.
	 */
	@Autowired(required=false)
	private ProxyUtils proxyUtils;
	
	/**
	 * Set either by the MavenSession constructor or by init(); every execute call uses all four.
	 */
	private PlexusContainer container;
	private BuildPluginManager pluginManager;
	private RepositorySystemSession repositorySession;
	private MavenProject mavenProject;
	
	/**
	 * Returns this so the setup can be chained, e.g. new
	 * PluginExecutorImpl().setConfiguration(c).init().
	 */
	public PluginExecutorImpl setConfiguration(MavenConfiguration configuration) {
		this.configuration = configuration;
		return this;
	}

	/**
	 * Starts empty so init() can add the repository session's properties; the MavenSession
	 * constructor replaces it with that session's own object.
	 */
	private Properties systemProperties = new Properties();
	/**
	 * Set only by the MavenSession constructor; if either this or remoteRepositories is null,
	 * execute builds a local repository from the configuration and sets no remote artifact
	 * repositories.
	 */
	private ArtifactRepository localRepository;
	private List<ArtifactRepository> remoteRepositories;
	/**
	 * credentials are read only when this flag is true.
	 */
	private boolean isCredentialsExist = false;
	private String credentials;


	public PluginExecutorImpl() {
	}

	public PluginExecutorImpl(MavenSession mavenSession) throws ComponentLookupException {
		this.container = mavenSession.getContainer();
		this.pluginManager = container.lookup(BuildPluginManager.class);
		this.repositorySession = mavenSession.getRepositorySession();
		this.mavenProject = mavenSession.getCurrentProject();

		this.systemProperties = mavenSession.getSystemProperties();
		this.localRepository = mavenSession.getLocalRepository();
		this.remoteRepositories = mavenSession.getCurrentProject().getRemoteArtifactRepositories();

	}

	/**
	 * Order matters: the plugin manager is looked up from the container, the project takes the
	 * container's realm, and the system properties are copied from the repository session.
	 */
	@PostConstruct
	public PluginExecutorImpl init() throws Exception {
		initContainer();
		initPluginManager();
		initRepositorySession();
		initMavenProject();
        initSystemProperties();
		return this;
	}

    private void initSystemProperties() {
        if (repositorySession!=null) {
            systemProperties.putAll(repositorySession.getSystemProperties());
        }
    }

    private void initContainer() throws PlexusContainerException {
		ClassWorld classWorld = new ClassWorld();
		// The realm wraps this class's class loader, so components on the application's class path
		// can be found by the container.
		ClassRealm classRealm = new ClassRealm(classWorld, "maven", getClass().getClassLoader());
		ContainerConfiguration cc = new DefaultContainerConfiguration().setClassWorld(classWorld).setRealm(classRealm)
				.setName("maven");
		container = new DefaultPlexusContainer(cc);
		container.setLookupRealm(null);
	}

	private void initPluginManager() throws ComponentLookupException {
		pluginManager = container.lookup(BuildPluginManager.class);

	}

	private void initRepositorySession() {
		MavenRepositorySystemSession repositorySession = new MavenRepositorySystemSession();
		// Caching not-found results and transfer errors keeps repeated lookups of a missing
		// artifact from going back to the remote repository each time.
		repositorySession.setOffline(configuration.isOffLine());
		repositorySession.setLocalRepositoryManager(new SimpleLocalRepositoryManager(configuration.getLocalRepository()));
		repositorySession.setNotFoundCachingEnabled(true);
		repositorySession.setTransferErrorCachingEnabled(true);
		this.repositorySession = repositorySession;
	}

	private void initMavenProject() {
		// A bare project with no POM, which only gives the plugin a realm and a list of remote
		// plugin repositories.
		mavenProject = new MavenProject();
		mavenProject.setClassRealm(container.getContainerRealm());
		mavenProject.setPluginArtifactRepositories(new ArrayList<ArtifactRepository>());
		for (String url : configuration.getRemoteRepositories()) {
			// No id and the "default" layout; one repository is added per configured URL.
			RemoteRepository repository = new RemoteRepository(null, "default", url);
			// Enabled, updated "always", checksum failures only warned; the same policy is set for
			// both snapshots (true) and releases (false).
			RepositoryPolicy repositoryPolicy = new RepositoryPolicy(true, "always", "warn");
			repository.setPolicy(false, repositoryPolicy);
			repository.setPolicy(true, repositoryPolicy);
            if (proxyUtils!=null&&proxyUtils.isProxyDefined()) {
                Authentication authentication = new Authentication(proxyUtils.getProxyUserName(), proxyUtils
                        .getProxyPassword());
                repository.setProxy(new Proxy(
                        "http",
                        proxyUtils.getProxyHost(),
                        proxyUtils.getProxyPort(),
                        authentication));
            }
            // The limit of 2 keeps colons in the password: "bob:p:w" gives user "bob" and password
            // "p:w"; a value with no colon makes the [1] lookup throw
            // ArrayIndexOutOfBoundsException.
            if (isCredentialsExist){
                // credentials are in "user:password" form
                repository.setAuthentication(new Authentication(credentials.split(":", 2)[0],
                        credentials.split(":", 2)[1]));
            }
			mavenProject.getRemotePluginRepositories().add(repository);
		}
	}

	private MavenArtifactRepository initLocalRepository() {
		try {
			ArtifactRepositoryPolicy repositoryPolicy = new ArtifactRepositoryPolicy(true, "always", "warn");
			return new MavenArtifactRepository(
					"local",
					"file://" + configuration.getLocalRepository(),
					container.lookup(ArtifactRepositoryLayout.class), repositoryPolicy,
					repositoryPolicy);
		} catch (ComponentLookupException ex) {
			throw new RuntimeException("failed to initialize local repository", ex);
		}
	}

	/**
	 * Flushed before every run so plugin descriptors are read again rather than served from a
	 * previous execute call.
	 */
	private void clearPluginDescriptorCache() {
		try {
			PluginDescriptorCache pluginDescriptorCache = container
					.lookup(PluginDescriptorCache.class);
			if (pluginDescriptorCache != null) {
				pluginDescriptorCache.flush();
			}
		} catch (ComponentLookupException ex) {
			throw new RuntimeException("failed to find plugin descriptor cache", ex);
		}
	}

	public void execute(String goal, String groupId, String artifactId, String version) {
		execute(goal, groupId, artifactId, version, null);
	}

	public <T> T execute(String goal, String groupId, String artifactId, String version, String resultKey) {
		return execute(goal, groupId, artifactId, version, resultKey, null);
	}

	public <T> T execute(String goal, String groupId, String artifactId, String version, String resultKey,
			Map<String, ?> args) {

		if (goal == null) {
			throw new IllegalArgumentException("Goal is null");
		}

		if (groupId == null || artifactId == null || version == null) {
			throw new IllegalArgumentException("Plugin identification cannot be null");
		}

		MavenExecutionRequest mavenExecutionRequest = new DefaultMavenExecutionRequest();

		// Null values are skipped because the user properties are a Properties table, which
		// rejects null values.
		if (args != null) {
			for (Map.Entry<String, ?> entry : args.entrySet()) {
				if (entry.getValue() != null) {
					mavenExecutionRequest.getUserProperties().put(entry.getKey(), entry.getValue());
				}
			}
		}

		// The shared Properties object is handed over as it is, so every request sees the same
		// instance.
		if (systemProperties != null) {
			mavenExecutionRequest.setSystemProperties(systemProperties);
		}

		// Both session repositories must be present; otherwise only a local repository built from
		// the configuration is set.
		if (localRepository != null && remoteRepositories != null) {
			mavenExecutionRequest.setLocalRepository(localRepository);
			mavenExecutionRequest.setRemoteRepositories(remoteRepositories);
		} else {
			mavenExecutionRequest.setLocalRepository(initLocalRepository());
		}

		clearPluginDescriptorCache();
		MavenExecutionResult mavenExecutionResult = new DefaultMavenExecutionResult();
		// A new session per call over the shared container and repository session, with the
		// placeholder project as its only project.
		MavenSession session = new MavenSession(container, repositorySession, mavenExecutionRequest,
				mavenExecutionResult);
		session.setProjects(Arrays.asList(mavenProject));

		try {
			// The plugin configuration is empty, so the goal's parameters come from the properties
			// set above or from the plugin's own defaults.
			MojoExecutor.executeMojo(MojoExecutor.plugin(groupId, artifactId, version), goal,
					MojoExecutor.configuration(),
					MojoExecutor.executionEnvironment(mavenProject, session, pluginManager));

			// The goal must store its result in the session's user properties under resultKey; the
			// unchecked cast means a wrong T shows up as a ClassCastException at the caller.
			return resultKey != null ? (T) session.getUserProperties().get(resultKey) : null;
		} catch (MojoExecutionException ex) {
			// The cause's message is appended, e.g. "Build failed" with cause "timeout" becomes
			// "Build failed: timeout".
			throw new RuntimeException(ex.getMessage() + (ex.getCause() != null ? ": " + ex.getCause().getMessage() : ""), ex);
		}
	}

	/**
	 * Must be set before init() to add credentials to the remote repositories.
	 */
	public void setCredentialsExist(boolean isCredentialsExist) {
		this.isCredentialsExist = isCredentialsExist;
	}

	/**
	 * Expected in "user:password" form.
	 */
	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}
}
