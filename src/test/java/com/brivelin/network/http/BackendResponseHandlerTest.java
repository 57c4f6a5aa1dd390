/*
 * Runs the app's HTTP clients against an in-process HttpServer that replies with whatever status
 * and body the last answer() call set, and records the Authorization header and raw query of each
 * request. The asynchronous path goes through AsyncHttpClient and a BackendResponseHandler whose
 * callbacks fill an Outcome. The synchronous path calls SyncHttpClient directly, with a subclass
 * that captures failures. The tests check that a zero envelope status yields the data, that a
 * non-zero status, an HTTP error or a refused connection yields a failure, and that the finish
 * step still runs in each case.
 */
package com.brivelin.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.boye.httpclientandroidlib.client.HttpResponseException;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's HTTP layer against a small server that answers what each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendResponseHandlerTest {

	private HttpServer server;
	private String url;
	/**
	 * Volatile because the tests write these fields and the server's handler thread reads them,
	 * and the handler writes the seen values back for the test thread to read.
	 */
	private volatile int httpStatus;
	private volatile String body;
	private volatile String seenAuthorization;
	private volatile String seenQuery;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
		// real port is read back when the url is built.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Only the first Authorization value is kept, so the test can see which of two
				// added headers went out.
				seenAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
				seenQuery = exchange.getRequestURI().getRawQuery();
				// body must be set by answer() before any request reaches the server.
				byte[] bytes = body.getBytes("UTF-8");
				// The length is the UTF-8 byte count rather than the string length, so non-ASCII
				// bodies are framed correctly.
				exchange.sendResponseHeaders(httpStatus, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/api/users/1/labels";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void statusZeroGivesItsDataAndAnErrorCodeItsOwnThrowable() throws Exception {
		// Envelope status 0 means success: the handler's onSuccess should receive the "data"
		// object, whose labelId is 7.
		answer(200, "{\"status\":0,\"msg\":\"\",\"version\":\"1\",\"data\":{\"labelId\":7}}");
		Outcome outcome = get();
		assertEquals(7, outcome.data.getAsJsonObject().get("labelId").getAsLong());
		assertNull(outcome.error);

		// Status 1010 should map to LabelAlreadyExistsException, with onSuccess never called.
		answer(200, "{\"status\":1010,\"msg\":\"Label exists\",\"version\":\"1\",\"data\":null}");
		outcome = get();
		assertTrue(outcome.error instanceof BackendResponseHandler.LabelAlreadyExistsException);
		assertNull(outcome.data);
	}

	@Test
	public void httpErrorsAndRefusedConnectionsFailAndStillFinish() throws Exception {
		answer(500, "Internal error");
		assertTrue(get().error instanceof HttpResponseException);

		// With the server stopped, the next connection is refused; that failure should surface as
		// an IOException and still reach the finish step, or get() would time out.
		server.stop(0);
		assertTrue(get().error instanceof IOException);
	}

	@Test
	public void syncClientReturnsTheDataOrNullAfterTellingTheFailure() {
		final Throwable[] failure = new Throwable[1];
		SyncHttpClient client = new SyncHttpClient() {
			@Override
			public String onRequestFailed(Throwable error, String content) {
				failure[0] = error;
				return null;
			}
		};
		client.addHeader("Authorization", "Bearer app");
		// The second value for the same header should replace the first: the server is expected to
		// see only "Bearer user".
		client.addHeader("Authorization", "Bearer user");
		RequestParams params = new RequestParams();
		params.put("minRevision", "5");
		// A null parameter is left out of the query, so the server sees "minRevision=5" alone.
		params.put("name", null);

		answer(200, "{\"status\":0,\"msg\":\"\",\"version\":\"1\",\"data\":{\"maxRevision\":9}}");
		JsonElement data = client.get(url, params);
		assertEquals(9, data.getAsJsonObject().get("maxRevision").getAsLong());
		assertEquals("Bearer user", seenAuthorization);
		assertEquals("minRevision=5", seenQuery);
		assertNull(failure[0]);

		answer(200, "{\"status\":1023,\"msg\":\"Invalid parameter\",\"version\":\"1\",\"data\":null}");
		// A non-zero status calls onRequestFailed, whose null return becomes the result of post().
		assertNull(client.post(url, params));
		assertTrue(failure[0] != null);
	}

	private void answer(int status, String answer) {
		httpStatus = status;
		body = answer;
	}

	/**
	 * Sends a GET through the shared kind of client and waits for its finish message; failures
	 * reach the handler on this (main) thread's Looper.
	 */
	private Outcome get() throws InterruptedException {
		final Outcome outcome = new Outcome();
		final CountDownLatch finished = new CountDownLatch(1);
		// The latch is counted down from sendFinishMessage, which the test expects to run after
		// both success and failure.
		new AsyncHttpClient().get(url, new BackendResponseHandler() {
			@Override
			public void onSuccess(JsonElement json) {
				outcome.data = json;
			}

			@Override
			public void onFailure(Throwable e) {
				outcome.error = e;
			}

			@Override
			protected void sendFinishMessage() {
				finished.countDown();
			}
		});
		// The wait is bounded at 20 seconds so a lost finish message fails the test instead of
		// hanging it.
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		// Idling the main looper delivers the callbacks posted to it, so outcome is filled before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return outcome;
	}

	/**
	 * The fields are volatile because the callbacks may write them on a thread other than the
	 * test's.
	 */
	private static final class Outcome {
		volatile JsonElement data;
		volatile Throwable error;
	}
}
