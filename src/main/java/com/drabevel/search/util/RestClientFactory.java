/*
 * Returns a new SimpleRestClient for the given base endpoint per call.
 */
package com.drabevel.search.util;

import com.drabevel.search.http.SimpleRestClient;

public class RestClientFactory {

	public static SimpleRestClient create(String endpoint) {
		return new SimpleRestClient(endpoint);
	}
}
