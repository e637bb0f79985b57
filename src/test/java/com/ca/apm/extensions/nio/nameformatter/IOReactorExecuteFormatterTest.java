/*
 * Checks how the formatter fills "{url}" in a metric name from the IO session's
 * "http.session.attachment" attribute, which it reaches through the selection key passed as the
 * only invocation parameter.
 */
package com.ca.apm.extensions.nio.nameformatter;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.trace.InvocationData;
import org.apache.http.nio.reactor.IOSession;
import org.junit.Test;

import java.nio.channels.SelectionKey;

import static com.ca.apm.extensions.nio.TestAgent.PROBE;
import static org.junit.Assert.*;

public class IOReactorExecuteFormatterTest {
	private final TestAgent agent = new TestAgent();
	private final IOReactorExecuteFormatter formatter = new IOReactorExecuteFormatter(agent);

	private String format(Object attachment) throws Exception {
		SelectionKey key = TestAgent.selectionKey();
		((IOSession) key.attachment()).setAttribute("http.session.attachment", attachment);
		return formatter.INameFormatter_format("IO|{url}", new InvocationData(PROBE, key));
	}

	@Test
	public void replacesUrlWithTheSafeSessionAttachmentCutToSixSegments() throws Exception {
		// Worked example: "host:1/a/b/c/d/e/f" has its colon turned into an underscore and keeps
		// six segments, host_1, a, b, c, d and e, so the trailing "f" is dropped.
		assertEquals("IO|host_1/a/b/c/d/e", format("host:1/a/b/c/d/e/f"));
	}

	@Test
	public void returnsOtherNamesUnchanged() {
		// A name without the placeholder comes back as it is and nothing is logged, even with no
		// invocation parameters at all.
		assertEquals("IO", formatter.INameFormatter_format("IO", new InvocationData(PROBE)));
		assertTrue(agent.lines.isEmpty());
	}

	@Test
	public void logsAFailureAndReturnsTheNameUnchanged() throws Exception {
		// A null attachment makes the formatting fail, and the test expects an error line and the
		// name returned unchanged.
		assertEquals("IO|{url}", format(null));
		assertTrue(agent.logged("ERROR Error on IOReactorExecuteFormatter Execution"));
	}
}
