/*
 * Value object for an HTTP reply: a success flag, the body text and a map from header names to
 * lists of values. toString shows only the body.
 */
package com.ads.sdk.download;

import java.util.List;
import java.util.Map;

public class HttpResponse {

	private boolean success;

	private String body;
	private Map<String, List<String>> headers;

	/**
	 * Leaves success false and both body and headers null.
	 */
	public HttpResponse() {
	}
	
	public HttpResponse(boolean success, String body,
			Map<String, List<String>> headers) {
		super();
		this.success = success;
		this.body = body;
		this.headers = headers;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	@Override
	public String toString() {
		return "responseBody: " + body;
	}
}
