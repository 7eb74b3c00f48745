/*
 * Returns a fresh GcpUtils, with its own cloud clients, per call.
 */
package com.drabevel.search.util;

public class GcpUtilsFactory {

	public static GcpUtils create(String env) {
		return new GcpUtils(env);
	}

}
