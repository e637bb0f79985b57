/*
 * Checks that the send tracer writes the thread's current correlation into the "CorID" header of
 * the request given as the first invocation parameter, and leaves the header alone when no request
 * is given.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

import static com.ca.apm.extensions.nio.TestAgent.PROBE;
import static org.junit.Assert.assertEquals;

public class HttpSendCorrelationTracerTest {
	private final TestAgent agent = new TestAgent();
	private final HttpSendCorrelationTracer tracer = new HttpSendCorrelationTracer(agent, new AttributeListing(), PROBE, null);

	@Test
	public void putsANewCorrelationIdIntoTheRequest() {
		BasicHttpRequest request = new BasicHttpRequest("GET", "/");
		// Only the first argument is inspected, so the second can be null.
		tracer.ITracer_startTrace(0, new InvocationData(PROBE, request, null));
		assertEquals(CorrelationId.getCurrent(), request.getFirstHeader("CorID").getValue());
	}

	@Test
	public void doesNothingWithoutARequest() {
		// One call has no invocation parameters and the other has a null request, and exactly one
		// feedback line is expected across both.
		tracer.ITracer_startTrace(0, new InvocationData(PROBE));
		tracer.ITracer_startTrace(0, new InvocationData(PROBE, null, null));
		assertEquals(1, agent.lines.size());
	}
}
