/*
 * Tests PluginExecutorImpl by running the groovy-maven-plugin's execute goal in four setups:
 * standalone and offline, inside a hand-built MavenSession, with bad arguments and a failing
 * script, and through a local HTTP proxy that demands credentials. Passing runs use SCRIPT with
 * name=world and expect execute to return what the script stores under the "result" key. The proxy
 * test sets the http.proxy* system properties that ProxyUtils reads, then clears them in finally
 * so that later tests see no proxy.
 */
package com.hp.oo.maven.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.oo.maven.MavenConfiguration;
import com.hp.oo.maven.example.Example;
import com.hp.oo.sdk.execution.proxy.ProxyUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.aether.impl.internal.SimpleLocalRepositoryManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the groovy plugin's execute goal, whose script computes the result from an argument; the
 * plugin comes from the local repository that the build filled.
 */
public class PluginExecutorImplTest {

	/**
	 * Read from the localRepository system property, so it must point at a repository that already
	 * holds the plugin and its dependencies; the offline tests fetch nothing remotely.
	 */
	private static final String LOCAL = System.getProperty("localRepository");
	private static final String G = "org.codehaus.gmaven", A = "groovy-maven-plugin", V = "2.1.1";
	private static final String SCRIPT = "session.userProperties['result'] = 'hello ' + session.userProperties['name']";

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	/**
	 * "source" carries the script text to the goal, and "name" feeds the script's
	 * session.userProperties['name'].
	 */
	private static Map<String, String> args(String script) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("source", script);
		args.put("name", "world");
		return args;
	}

	private static String run(PluginExecutor executor, String script) {
		// "result" is the key that SCRIPT writes, so with name=world the expected return is 'hello
		// ' + 'world', which is "hello world".
		return executor.execute("execute", G, A, V, "result", args(script));
	}

	@Test
	public void standaloneOffline() throws Exception {
		// The one-argument Configuration has no remote repositories, so isOffLine returns true.
		assertEquals("hello world", run(new PluginExecutorImpl().setConfiguration(new Example.Configuration(LOCAL)).init(), SCRIPT));
	}

	@Test
	public void insideRunningBuild() throws Exception {
		// An offline repository session whose local repository manager reads LOCAL stands in for
		// the one a running build would supply.
		MavenRepositorySystemSession repositorySession = new MavenRepositorySystemSession();
		repositorySession.setOffline(true);
		repositorySession.setLocalRepositoryManager(new SimpleLocalRepositoryManager(LOCAL));
		DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
		request.setLocalRepository(new MavenArtifactRepository("local", "file://" + LOCAL, new DefaultRepositoryLayout(),
				new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
		MavenProject project = new MavenProject();
		project.setRemoteArtifactRepositories(new ArrayList<ArtifactRepository>());
		project.setPluginArtifactRepositories(new ArrayList<ArtifactRepository>());
		MavenSession session = new MavenSession(new DefaultPlexusContainer(), repositorySession, request,
				new DefaultMavenExecutionResult());
		session.setCurrentProject(project);
		assertEquals("hello world", run(new PluginExecutorImpl(session), SCRIPT));
	}

	@Test
	public void errors() throws Exception {
		PluginExecutorImpl executor = new PluginExecutorImpl().setConfiguration(new Example.Configuration(LOCAL)).init();
		// Both a null goal and a null version are rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> executor.execute(null, G, A, V));
		assertThrows(IllegalArgumentException.class, () -> executor.execute("execute", G, A, null));
		RuntimeException failed = assertThrows(RuntimeException.class,
				() -> run(executor, "throw new IllegalStateException('script broke')"));
		// The script's own message must come at the end of the message of the thrown exception.
		assertTrue(failed.getMessage(), failed.getMessage().endsWith("script broke"));
	}

	/**
	 * The proxy demands its own user and password (407), then the repository's (401), and serves
	 * the files of the build's local repository to a fresh one.
	 */
	@Test
	public void remoteRepositoryThroughProxyWithCredentials() throws Exception {
		// The new local repository starts empty, so the plugin jar can only arrive by download.
		File local = temporary.newFolder();
		// Port 0 lets the system pick a free port, which is read back when http.proxyPort is set.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// A proxied request carries the absolute URL, and its path, such as
			// /org/codehaus/gmaven/..., is resolved against LOCAL.
			File file = new File(LOCAL, exchange.getRequestURI().getPath());
			// The proxy credentials are checked first (407), and only then the repository
			// credentials (401).
			if (!basic("proxy:secret").equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
			} else if (!basic("user:pa:ss").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"repository\"");
				exchange.sendResponseHeaders(401, -1);
			} else if (file.isFile()) {
				// The length is known up front, so the body is sent with that exact size.
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		System.setProperty("http.proxyUser", "proxy");
		System.setProperty("http.proxyPassword", "secret");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean(MavenConfiguration.class,
					() -> new Example.Configuration(local.getPath(), "http://repo.invalid/"));
			context.registerBean(ProxyUtils.class);
			context.registerBean(PluginExecutorImpl.class, bean -> bean.getPropertyValues()
					.add("credentialsExist", true).add("credentials", "user:pa:ss"));
			context.refresh();
			assertEquals("hello world", run(context.getBean(PluginExecutor.class), SCRIPT));
			// The jar must sit at the standard group/artifact/version path inside the new local
			// repository.
			assertTrue(new File(local, "org/codehaus/gmaven/groovy-maven-plugin/2.1.1/groovy-maven-plugin-2.1.1.jar").isFile());
		} finally {
			proxy.stop(0);
			// The properties are cleared so that tests run later in the same JVM do not go through
			// a stopped proxy.
			for (String name : new String[] { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword" }) {
				System.clearProperty(name);
			}
		}
	}

	private static String basic(String userAndPassword) {
		// Builds the Basic header value, where the Base64 covers the whole string, including any
		// colons in the password.
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}
}
