// Stand-in for the APM agent's API (the agent itself can't be had).
package com.wily.introscope.agent.util;

public class ReflectionLookupException extends Exception {
	public ReflectionLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
