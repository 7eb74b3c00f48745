/*
 * Sends one HTTP request per call to a base URL joined with a relative path and returns the status
 * and body text. The get and delete methods both delegate to request, which logs failures instead
 * of throwing them.
 */
package com.drabevel.search.http;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleRestClient {
	private static final Logger logger = LoggerFactory.getLogger(SimpleRestClient.class);

	private String endpoint;

	public SimpleRestClient(String baseEndpoint) {
		// Ensures a trailing slash, and request drops a leading one from the path, so base "x" and
		// path "/idx" join as "x/idx".
		endpoint = (baseEndpoint.endsWith("/")) ? baseEndpoint : baseEndpoint + "/";
	}

	public SimpleHttpResponse get(String path) {
		return request(path, "GET");
	}

	public SimpleHttpResponse delete(String path) {
		return request(path, "DELETE");
	}

	public SimpleHttpResponse request(String path, String method) {
		SimpleHttpResponse response = new SimpleHttpResponse();
		path = (path.startsWith("/")) ? path.substring(1) : path;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(endpoint + path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			response.status = conn.getResponseCode();
			if (response.status >= 200 && response.status < 300) {
				response.content = IOUtils.toString(new InputStreamReader(conn.getInputStream()));
			} else {
				response.content = IOUtils.toString(new InputStreamReader(conn.getErrorStream()));
			}
		} catch (Exception e) {
			// After an exception the response is still returned, with status 0 and content null if
			// neither had been set yet.
			logger.error(e.getMessage(), e);
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}

		return response;
	}

	public class SimpleHttpResponse {
		public int status;
		public String content;

		public boolean isSuccess() {
			// Only exactly 200 counts, so a 204 response has its body read yet gives false.
			return (200 == this.status);
		}
	}
}
