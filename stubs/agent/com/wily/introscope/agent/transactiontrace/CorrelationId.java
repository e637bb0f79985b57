// Stand-in for the APM agent's API (the agent itself can't be had): the correlation id of the
// current thread, which ties together the work of one transaction across processes.
package com.wily.introscope.agent.transactiontrace;

import java.util.UUID;

public class CorrelationId {
	private static final ThreadLocal<String> current = new ThreadLocal<String>();

	private final String id;

	/** Makes a new unique id the current thread's correlation. */
	public CorrelationId() {
		this(UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString());
	}

	/** Applies an incoming id as the current thread's correlation. */
	public CorrelationId(String id) {
		this.id = id;
		current.set(id);
	}

	public CorrelationId(String id, boolean incoming) {
		this(id);
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		return id;
	}

	/** The current thread's correlation, or null when none was applied. */
	public static String getCurrent() {
		return current.get();
	}
}
