/*
 * Gives the tests one object that is both the agent and its feedback channel, so every info, debug
 * and error call lands in the public lines list as a level-prefixed string that tests read
 * directly or search with logged. It also builds a selection key that carries an IOSessionImpl,
 * the object tracers and formatters reach through a key.
 */
package com.ca.apm.extensions.nio;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.IModuleFeedbackChannel;
import org.apache.http.impl.nio.reactor.IOSessionImpl;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/** An agent whose feedback channel records each line for the tests. */
public class TestAgent implements IAgent, IModuleFeedbackChannel {
	/**
	 * With no nameformatter parameter, formatParameterizedName returns this metric name "Metric"
	 * as it is, so log lines the tests match contain it, as in "Frontend Metric ended".
	 */
	public static final ProbeIdentification PROBE = new ProbeIdentification("C", "m", "()V", "Metric");
	public final List<String> lines = new ArrayList<String>();

	public IModuleFeedbackChannel IAgent_getModuleFeedback() { return this; }
	public void info(String message) { lines.add("INFO " + message); }
	public void debug(String message) { lines.add("DEBUG " + message); }
	public void debug(Throwable throwable) { lines.add("DEBUG " + throwable); }
	public void error(String message) { lines.add("ERROR " + message); }
	public void error(Throwable throwable) { lines.add("ERROR " + throwable); }

	public boolean logged(String part) {
		// Matches against the whole list's toString, so a part can span the ", " between two
		// lines, and a part such as "ERROR" matches any error line.
		return lines.toString().contains(part);
	}

	/** A selection key with a real IO session attached, as the IO reactor makes them. */
	public static SelectionKey selectionKey() throws IOException {
		SocketChannel channel = SocketChannel.open();
		// The channel has to be non-blocking before register, which otherwise throws
		// IllegalBlockingModeException.
		channel.configureBlocking(false);
		SelectionKey key = channel.register(Selector.open(), 0);
		// Interest set 0 and an empty session callback: the key only has to carry the session as
		// its attachment.
		key.attach(new IOSessionImpl(key, session -> { }));
		return key;
	}
}
