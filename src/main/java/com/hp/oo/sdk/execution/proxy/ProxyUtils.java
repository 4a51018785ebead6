package com.hp.oo.sdk.execution.proxy;

/**
 * The HTTP proxy that the JVM's properties http.proxyHost, http.proxyPort, http.proxyUser and
 * http.proxyPassword name; defined when http.proxyHost is set and not empty.
 */
public class ProxyUtils {

	public boolean isProxyDefined() {
		String host = getProxyHost();
		// An empty http.proxyHost counts as no proxy, the same as an unset one.
		return host != null && !host.isEmpty();
	}

	public String getProxyHost() {
		return System.getProperty("http.proxyHost");
	}

	/**
	 * 80 when http.proxyPort is unset, as the JDK takes it.
	 */
	public int getProxyPort() {
		// Integer.parseInt throws NumberFormatException when http.proxyPort is set but is not a
		// number.
		return Integer.parseInt(System.getProperty("http.proxyPort", "80"));
	}

	public String getProxyUserName() {
		return System.getProperty("http.proxyUser");
	}

	public String getProxyPassword() {
		return System.getProperty("http.proxyPassword");
	}
}
