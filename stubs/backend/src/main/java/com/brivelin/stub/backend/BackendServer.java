/*
 * Stand-in for the app's own REST backend, which can't be had here. It serves, on the JDK's HTTP
 * server under /api/, every endpoint the app's BriveLinRestClient, sync services and image loader
 * call, with the {status,msg,version,data} envelope, keeping all state in memory (see Backend).
 * Tests start it in-process on a free port and point the app's backend URL setting at apiUrl():
 *
 *   BackendServer server = BackendServer.start(0);
 *   System.setProperty("brivelin.api.url", server.apiUrl());
 *
 * By itself: mvn -B -q -f stubs/backend/pom.xml compile exec:java -Dexec.skip=false [-Dexec.args=PORT]
 */
package com.brivelin.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

public class BackendServer {
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final ExecutorService executor;
	private final Backend backend = new Backend();

	private BackendServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/**
	 * Starts a server with empty state on the given port, 0 for a free one.
	 */
	public static BackendServer start(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend-stub");
				t.setDaemon(true);
				return t;
			}
		});
		final BackendServer result = new BackendServer(httpServer, executor);
		httpServer.setExecutor(executor);
		httpServer.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				result.serve(exchange);
			}
		});
		httpServer.start();
		return result;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base URL the app's client prepends to its relative paths; it ends in "/". */
	public String apiUrl() {
		return "http://localhost:" + port() + "/api/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The last SMS verification code sent to a phone number, or null: what the user would type. */
	public String smsCode(String phoneNumber) {
		return backend.smsCode(phoneNumber);
	}

	/** The mails sent so far (password resets, desktop invites), one "to: subject" line each. */
	public List<String> outbox() {
		return backend.outbox();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String rawPath = exchange.getRequestURI().getRawPath().substring("/api/".length());
			byte[] body = readAll(exchange.getRequestBody());
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
			}
			Backend.Request request = new Backend.Request(exchange.getRequestMethod(), rawPath,
					exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestHeaders().getFirst("Authorization"), body);
			Backend.Response response = backend.handle(request);
			exchange.getResponseHeaders().set("Content-Type", response.contentType);
			exchange.sendResponseHeaders(response.httpStatus, response.body.length == 0 ? -1 : response.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response.body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		BackendServer server = start(port);
		System.out.println("Backend stand-in listening at " + server.apiUrl());
	}
}
