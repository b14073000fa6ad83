/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Base64;
import java.util.Objects;

public class ProxySettings {
	private final String uri;
	private final String username;
	private final String password;

	public ProxySettings(String uri) {
		this(uri, null, null);
	}

	public ProxySettings(String uri, String username, String password) {
		this.uri = uri;
		this.username = username;
		this.password = password;
	}

	Proxy toProxy() {
		URI address = URI.create(uri.contains("://") ? uri : "http://" + uri);
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address.getHost(), address.getPort() > 0 ? address.getPort() : 8080));
	}

	String authorization() {
		return username == null ? null : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProxySettings && Objects.equals(uri, ((ProxySettings) other).uri)
				&& Objects.equals(username, ((ProxySettings) other).username)
				&& Objects.equals(password, ((ProxySettings) other).password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, username, password);
	}

	@Override
	public String toString() {
		return uri + (username == null ? "" : " (user " + username + ")");
	}
}
