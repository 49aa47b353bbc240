package com.peldaria.ds.config;

import okhttp3.Request;

/**
 * An HTTP request that the app under test made, as reported to the event listeners.
 */
public class HttpRequestResponse {
	public Request request;

	public HttpRequestResponse(Request request) {
		this.request = request;
	}
}
