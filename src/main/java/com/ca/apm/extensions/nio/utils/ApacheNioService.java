package com.ca.apm.extensions.nio.utils;

public class ApacheNioService {

	/**
	 * True when the agent's own Apache NIO support is enabled (-DenableApacheNio=true), which
	 * shuts these tracers off.
	 */
	public static boolean enableApacheNio() {
		return Boolean.getBoolean("enableApacheNio");
	}
}
