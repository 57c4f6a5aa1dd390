/*
 * Runs HTTP requests from a per-instance HttpClient on a static pool shared by every instance.
 * Each public method builds a request, and sendRequest copies the instance's headers into it at
 * that moment and queues it. makeRequest then executes it on a pool thread, reads the body as text
 * and reports the outcome to the handler.
 */
package com.brivelin.network.http;

import android.content.Context;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.HttpResponseException;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests on a background pool and hands each outcome to its AsyncHttpResponseHandler
 * (which may be null): a 2xx answer as a success with its body, any other status or an I/O error as
 * a failure, and then, always, the finish message.
 */
public class AsyncHttpClient {
	private static final String TAG = AsyncHttpClient.class.getSimpleName();

	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	/**
	 * Used for both the connect and the socket read timeout: 30 000 ms each.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;

	/**
	 * Shared by every client; it grows as needed, so a request started from inside a callback
	 * never waits for the one that started it.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();

	private final HttpClient httpClient;
	private final Map<String, String> clientHeaderMap = new LinkedHashMap<String, String>();

	public AsyncHttpClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT)
				.setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
				.build();
		// At most 10 connections in all and 10 on any one route, so an eleventh concurrent request
		// waits until a connection is freed.
		httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(config)
				.setMaxConnPerRoute(DEFAULT_MAX_CONNECTIONS)
				.setMaxConnTotal(DEFAULT_MAX_CONNECTIONS)
				.build();
	}

	/**
	 * Sets a header sent with every later request of this client; a header of the same name is
	 * replaced.
	 */
	public void addHeader(String header, String value) {
		// Locked together with addClientHeaders, so a header added on one thread while another
		// thread sends is never seen half-written.
		synchronized (clientHeaderMap) {
			clientHeaderMap.put(header, value);
		}
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		sendRequest(new HttpGet(url), responseHandler);
	}

	public void delete(String url, AsyncHttpResponseHandler responseHandler) {
		sendRequest(new HttpDelete(url), responseHandler);
	}

	/**
	 * Posts the params as a form.
	 */
	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			// With null params the POST goes out with no body.
			post.setEntity(params.getEntity());
		}
		sendRequest(post, responseHandler);
	}

	/**
	 * Posts the entity as it is. With a null contentType the entity's own type is sent; its
	 * content encoding is sent too.
	 */
	public void post(Context context, String url, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		// Set before sendRequest adds the client headers, so a client-wide Content-Type header
		// would replace this one.
		if (contentType != null) {
			post.setHeader("Content-Type", contentType);
		}
		sendRequest(post, responseHandler);
	}

	/**
	 * Adds the client's headers as they are now, then runs the request on the pool.
	 */
	private void sendRequest(final HttpRequestBase request, final AsyncHttpResponseHandler responseHandler) {
		// A later addHeader therefore never changes a request already queued.
		addClientHeaders(request);
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				makeRequest(request, responseHandler);
			}
		});
	}

	void addClientHeaders(HttpRequestBase request) {
		synchronized (clientHeaderMap) {
			for (Map.Entry<String, String> header : clientHeaderMap.entrySet()) {
				// setHeader replaces any header of the same name already on the request, so client
				// headers win over per-request ones.
				request.setHeader(header.getKey(), header.getValue());
			}
		}
	}

	/**
	 * An answer: its status code and its body read as UTF-8 (null when it has none).
	 */
	static final class Answer {
		final int statusCode;
		final String body;

		Answer(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		boolean isSuccess() {
			// 2xx only: 204 with no body succeeds with a null body, while 304 counts as a failure.
			return statusCode >= 200 && statusCode < 300;
		}
	}

	/**
	 * Runs the request on the calling thread.
	 */
	Answer execute(HttpRequestBase request) throws IOException {
		HttpResponse response = httpClient.execute(request);
		HttpEntity entity = response.getEntity();
		// The whole body is read into memory before any callback runs.
		String body = entity == null ? null : EntityUtils.toString(entity, RequestParams.ENCODING);
		return new Answer(response.getStatusLine().getStatusCode(), body);
	}

	private void makeRequest(HttpRequestBase request, AsyncHttpResponseHandler responseHandler) {
		try {
			// Execute errors such as timeouts or refused connections are IOExceptions and take the
			// failure path below.
			Answer answer = execute(request);
			if (responseHandler != null) {
				if (answer.isSuccess()) {
					responseHandler.sendSuccessMessage(answer.statusCode, answer.body);
				} else {
					// The body of an error answer is passed along with an HttpResponseException
					// carrying the status.
					responseHandler.sendFailureMessage(new HttpResponseException(answer.statusCode,
							"HTTP " + answer.statusCode + " from " + request.getURI()), answer.body);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "The request to " + request.getURI() + " failed", e);
			if (responseHandler != null) {
				responseHandler.sendFailureMessage(e, null);
			}
		} finally {
			// Placed in finally, so the finish call follows every outcome, even when a callback
			// throws; a runtime exception from a callback is not caught here.
			if (responseHandler != null) {
				responseHandler.sendFinishMessage();
			}
		}
	}
}
