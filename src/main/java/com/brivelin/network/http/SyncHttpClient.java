package com.brivelin.network.http;

import ch.boye.httpclientandroidlib.client.HttpResponseException;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.model.Status;

/**
 * Blocking client for the sync services: each call runs on the caller's thread and returns the
 * data of the backend's Status answer. On an HTTP error, an I/O error or a status other than 0,
 * onRequestFailed is told and the call returns null.
 */
public abstract class SyncHttpClient extends AsyncHttpClient {

	/**
	 * Told of each failed request, with the answer's body if there was one. The returned content
	 * is not used: the call returns null.
	 */
	public abstract String onRequestFailed(Throwable error, String content);

	public JsonElement post(String url, RequestParams params) {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			post.setEntity(params.getEntity());
		}
		return send(post);
	}

	/**
	 * The params become the query string of the url.
	 */
	public JsonElement get(String url, RequestParams params) {
		if (params != null) {
			String query = params.getParamString();
			if (!query.isEmpty()) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
		}
		return send(new HttpGet(url));
	}

	private JsonElement send(HttpRequestBase request) {
		addClientHeaders(request);
		String body = null;
		try {
			Answer answer = execute(request);
			body = answer.body;
			if (!answer.isSuccess()) {
				throw new HttpResponseException(answer.statusCode, "HTTP " + answer.statusCode + " from " + request.getURI());
			}
			Status status = new Gson().fromJson(body, Status.class);
			if (status == null) {
				throw new IllegalStateException("Empty answer from " + request.getURI());
			}
			if (status.status != BackendResponseHandler.STATUS_OK) {
				throw new IllegalStateException("Response status: " + status + " from " + request.getURI());
			}
			return status.data;
		} catch (Exception e) {
			onRequestFailed(e, body);
			return null;
		}
	}
}
