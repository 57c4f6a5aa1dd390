/*
 * Stand-in for Instagram's OAuth server (https://api.instagram.com/oauth/...), a sign-in service
 * that cannot be had here. A plain stand-in: install() makes the JVM's https URLs of that host
 * reach it in-process, so the app keeps the URLs it names. authorize() does what the sign-in page
 * does once a user allows the app (a run's or a test's own call names the user): it issues a code
 * for the request's client and redirect URI and returns the redirect. The token exchange (POST
 * /oauth/access_token) answers a known, unused code with the same client and redirect URI with
 * an access token and the user; anything else gets Instagram's 400 error answer. Other hosts go
 * to the JVM's own https handler.
 */
package com.brivelin.stub.instagram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public final class InstagramOAuth {

	private static final String HOST = "api.instagram.com";
	/** Issued codes live in the JVM's properties, so every class loader (test sandbox) sees them */
	private static final String CODES = "brivelin.stub.instagram.codes";

	private InstagramOAuth() {
	}

	/** Routes https://api.instagram.com/ to this stand-in (once per JVM) */
	public static synchronized void install() {
		if (System.getProperties().get(CODES) != null) {
			return;
		}
		System.getProperties().put(CODES, new ConcurrentHashMap<String, String>());
		try {
			final URL jvmHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return "https".equals(protocol) ? new Handler(jvmHttps) : null;
				}
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user userId/username signs in on the authorize page at authorizeUrl and allows the
	 * app: returns the redirect URL with the code.
	 */
	public static String authorize(String authorizeUrl, String userId, String username) {
		final URL url;
		try {
			url = new URL(authorizeUrl);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		final Map<String, String> q = parse(url.getQuery());
		final String redirect = q.get("redirect_uri");
		if (!HOST.equals(url.getHost()) || !"/oauth/authorize/".equals(url.getPath()) || q.get("client_id") == null
				|| redirect == null || !"code".equals(q.get("response_type"))) {
			throw new IllegalArgumentException("Not an authorization request: " + authorizeUrl);
		}
		final String code = UUID.randomUUID().toString().replace("-", "");
		codes().put(code, q.get("client_id") + "\n" + redirect + "\n" + userId + "\n" + username);
		return redirect + "?code=" + code;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> codes() {
		final Object codes = System.getProperties().get(CODES);
		if (codes == null) {
			throw new IllegalStateException("InstagramOAuth.install() was not called");
		}
		return (Map<String, String>) codes;
	}

	private static Map<String, String> parse(String form) {
		final Map<String, String> params = new HashMap<String, String>();
		if (form == null) {
			return params;
		}
		for (String pair : form.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return params;
	}

	/** Answers the token exchange: {code, body} */
	private static Object[] exchange(String path, String method, String form) {
		final Map<String, String> p = parse(form);
		if (!"/oauth/access_token".equals(path) || !"POST".equals(method)) {
			return error(404, "Not found");
		}
		if (!"authorization_code".equals(p.get("grant_type"))) {
			return error(400, "Invalid grant_type");
		}
		final String issued = p.get("code") == null ? null : codes().remove(p.get("code"));
		if (issued == null) {
			return error(400, "No matching code found.");
		}
		final String[] c = issued.split("\n", -1);
		if (!c[0].equals(p.get("client_id"))) {
			return error(400, "Invalid client_id");
		}
		if (!c[1].equals(p.get("redirect_uri"))) {
			return error(400, "Redirect URI doesn't match original redirect URI");
		}
		return new Object[] {200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"user\":{\"id\":\"" + c[2]
				+ "\",\"username\":\"" + c[3] + "\"}}"};
	}

	private static Object[] error(int code, String message) {
		return new Object[] {code, "{\"code\":" + code + ",\"error_type\":\"OAuthException\",\"error_message\":\""
				+ message + "\"}"};
	}

	private static final class Handler extends URLStreamHandler {
		private final URL jvmHttps;

		Handler(URL jvmHttps) {
			this.jvmHttps = jvmHttps;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			if (HOST.equalsIgnoreCase(u.getHost())) {
				return new Connection(u);
			}
			// a URL built on the context of one made before install() keeps the JVM's handler
			return new URL(jvmHttps, u.toExternalForm()).openConnection();
		}
	}

	private static final class Connection extends HttpsURLConnection {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private Object[] answer;

		Connection(URL url) {
			super(url);
		}

		@Override
		public void connect() {
			// Only marks the connection open; no socket or TLS handshake is made, unlike a real
			// HttpsURLConnection.
			connected = true;
		}

		@Override
		public OutputStream getOutputStream() {
			connect();
			return body;
		}

		private Object[] answer() throws UnsupportedEncodingException {
			if (answer == null) {
				connect();
				answer = exchange(url.getPath(), method, body.toString("UTF-8"));
			}
			return answer;
		}

		@Override
		public int getResponseCode() throws IOException {
			return (Integer) answer()[0];
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Any code from 400 gives a plain IOException, whereas the JDK's handler throws
			// FileNotFoundException for 404 and 410.
			if (getResponseCode() >= 400) {
				throw new IOException("Server returned HTTP response code: " + getResponseCode() + " for URL: " + url);
			}
			return new ByteArrayInputStream(((String) answer()[1]).getBytes("UTF-8"));
		}

		@Override
		public InputStream getErrorStream() {
			try {
				return getResponseCode() >= 400 ? new ByteArrayInputStream(((String) answer()[1]).getBytes("UTF-8")) : null;
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * Does nothing, as no socket is ever opened; the JDK's connection would close its socket
		 * here.
		 */
		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public String getCipherSuite() {
			// A fixed suite, unlike a real HttpsURLConnection, which reports the one its handshake
			// agreed on.
			return "TLS_AES_128_GCM_SHA256";
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return null;
		}

		@Override
		public Certificate[] getServerCertificates() {
			// An empty chain, where a real HttpsURLConnection gives the server's certificates or
			// throws SSLPeerUnverifiedException when no peer was verified.
			return new Certificate[0];
		}
	}
}
