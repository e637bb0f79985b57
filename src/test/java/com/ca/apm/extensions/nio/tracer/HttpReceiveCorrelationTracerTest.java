/*
 * Runs the receive tracer on a server connection whose request and response fields are set by the
 * test, then checks which message's "CorID" header became the thread's CorrelationId and that the
 * header was removed. Without a messageType parameter the request is read, and with "response" the
 * response is read.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.nio.DefaultNHttpServerConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.nio.reactor.IOSession;
import org.junit.Test;

import static com.ca.apm.extensions.nio.TestAgent.PROBE;
import static org.junit.Assert.*;

public class HttpReceiveCorrelationTracerTest {
	private final TestAgent agent = new TestAgent();
	private final HttpRequest request = new BasicHttpRequest("GET", "/");
	private final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");

	private void receive(String messageType) throws Exception {
		// An empty listing leaves messageType unset, which selects the request path.
		AttributeListing parameters = new AttributeListing();
		if (messageType != null) {
			parameters.setProperty("messageType", messageType);
		}
		// 1024 is the connection's buffer size, and the session comes from a real selection key.
		Object connection = new DefaultNHttpServerConnection((IOSession) TestAgent.selectionKey().attachment(), 1024) {
			{
				// The connection class is subclassed anonymously so its inherited request and
				// response fields can be assigned in an instance initializer.
				request = HttpReceiveCorrelationTracerTest.this.request;
				response = HttpReceiveCorrelationTracerTest.this.response;
			}
		};
		// The connection is the only invocation parameter, which is where the tracer looks for the
		// messages.
		new HttpReceiveCorrelationTracer(agent, parameters, PROBE, null).ITracer_startTrace(0, new InvocationData(PROBE, connection));
	}

	@Test
	public void appliesAndRemovesTheRequestCorrelationId() throws Exception {
		request.setHeader("CorID", "incoming-id");
		receive(null);
		assertEquals("incoming-id", CorrelationId.getCurrent());
		assertNull(request.getFirstHeader("CorID"));
		assertTrue(agent.logged("HTTP Request Metric started with incoming-id"));
	}

	@Test
	public void readsTheResponseWhenMessageTypeIsResponse() throws Exception {
		request.setHeader("CorID", "request-id");
		response.setHeader("CorID", "response-id");
		receive("response");
		assertEquals("response-id", CorrelationId.getCurrent());
		assertNull(response.getFirstHeader("CorID"));
		assertFalse(agent.logged("HTTP Request"));
	}

	@Test
	public void resetsTheCorrelationWhenTheCorrelationIdIsEmptyOrMissing() throws Exception {
		// Seeds a known current id so that a reset to a new id can be seen.
		new CorrelationId("previous");
		request.setHeader("CorID", "");
		receive(null);
		// An empty header is expected to replace the current id rather than apply the empty value,
		// and a missing header then replaces it again.
		String reset = CorrelationId.getCurrent();
		assertNotEquals("previous", reset);
		request.removeHeaders("CorID");
		receive(null);
		assertNotEquals(reset, CorrelationId.getCurrent());
		assertFalse(agent.logged("ERROR"));
	}
}
