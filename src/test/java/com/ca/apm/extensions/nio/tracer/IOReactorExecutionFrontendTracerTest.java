/*
 * Runs the frontend tracer around one reactor event on a real selection key, building the
 * library's non-public exchange classes reflectively and storing them as session attributes.
 * processEvent brackets start and finish and reports whether the thread had an open root
 * transaction in between. The tests check that an incoming "CorID" is replaced in the request by a
 * new outgoing id, that the reported frontend carries request and response states, that a client
 * exchange handler is used when the exchange state holds no request, and that no frontend opens
 * without a correlation id.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.reactor.IOSession;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.channels.SelectionKey;

import static com.ca.apm.extensions.nio.TestAgent.PROBE;
import static org.junit.Assert.*;

public class IOReactorExecutionFrontendTracerTest {
	private static final String INCOMING = "an-incoming-correlation-id-of-more-than-fifty-characters";
	private final TestAgent agent = new TestAgent();
	private final IOReactorExecutionFrontendTracer tracer = new IOReactorExecutionFrontendTracer(agent, new AttributeListing(), PROBE, null);
	private final HttpRequest request = new BasicHttpRequest("GET", "/");
	private final SelectionKey key;
	private final IOSession session;

	/**
	 * The key is built in the constructor because selectionKey throws IOException, and the session
	 * is its attachment, so attributes set here are what the tracer finds through the key.
	 */
	public IOReactorExecutionFrontendTracerTest() throws Exception {
		key = TestAgent.selectionKey();
		session = (IOSession) key.attachment();
	}

	/** Creates a non-public class of the library through its non-public constructor. */
	private static Object create(String className, Object... arguments) throws Exception {
		// Relies on the class's first declared constructor accepting exactly the given arguments.
		Constructor<?> constructor = Class.forName(className).getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		return constructor.newInstance(arguments);
	}

	private static void call(Object target, Class<?> declaringClass, String name, Class<?> type, Object argument) throws Exception {
		// getDeclaredMethod only finds methods declared on that exact class, which is why the
		// caller names the declaring class.
		Method method = declaringClass.getDeclaredMethod(name, type);
		method.setAccessible(true);
		method.invoke(target, argument);
	}

	private void exchangeState(HttpRequest stateRequest) throws Exception {
		// The state is built with no arguments, and passing null as stateRequest leaves it without
		// a request so the tracer must look elsewhere.
		Object state = create("org.apache.http.nio.protocol.HttpAsyncRequestExecutor$State");
		call(state, state.getClass(), "setRequest", HttpRequest.class, stateRequest);
		session.setAttribute("http.nio.http-exchange-state", state);
	}

	/** Runs the traced method and returns whether a frontend was open during it. */
	private boolean processEvent() {
		InvocationData data = new InvocationData(PROBE, key);
		tracer.ITracer_startTrace(0, data);
		// A non-null root means the start opened a transaction on this thread.
		boolean started = VirtualStack.getTransactionCache().getRoot() != null;
		tracer.ITracer_finishTrace(0, data);
		// Finish has to leave no open transaction, or a later event on this thread would see a
		// stale root.
		assertNull(VirtualStack.getTransactionCache().getRoot());
		return started;
	}

	@Test
	public void startsAFrontendForTheExchangeStateRequest() throws Exception {
		request.setHeader("CorID", INCOMING);
		exchangeState(request);
		assertTrue(processEvent());
		String outgoing = request.getFirstHeader("CorID").getValue();
		assertNotEquals(INCOMING, outgoing);
		// The finish line prints the correlation, the component tracer's extra parameters and the
		// root parameters, and both maps are expected to hold the same two states.
		assertTrue(agent.logged("Frontend Metric ended, correlation " + outgoing + ", parameters {Request State=READY, Response State=READY}, "
				+ "root parameters {Request State=READY, Response State=READY}"));
	}

	@Test
	public void fallsBackToTheClientExchangeHandler() throws Exception {
		exchangeState(null);
		request.setHeader("CorID", INCOMING);
		HttpRequestWrapper current = HttpRequestWrapper.wrap(request);
		// Nine arguments for the handler's constructor: a log, a producer wrapping the request, an
		// HttpClientContext, and nulls for the rest.
		Object handler = create("org.apache.http.impl.nio.client.MinimalClientExchangeHandlerImpl", LogFactory.getLog(getClass()),
				new BasicAsyncRequestProducer(new HttpHost("127.0.0.1"), request), null, HttpClientContext.create(), null, null, null, null, null);
		// setCurrentRequest is declared on the handler's superclass, so it is looked up there.
		call(handler, handler.getClass().getSuperclass(), "setCurrentRequest", HttpRequestWrapper.class, current);
		session.setAttribute("http.nio.exchange-handler", handler);
		assertTrue(processEvent());
		// The new correlation is expected on the wrapper held as the handler's current request.
		assertEquals(CorrelationId.getCurrent(), current.getFirstHeader("CorID").getValue());
	}

	@Test
	public void startsNoFrontendWithoutACorrelationId() throws Exception {
		// Without a "CorID" header, no frontend opens, no header is added, and nothing is reported
		// or logged as an error.
		exchangeState(request);
		assertFalse(processEvent());
		assertNull(request.getFirstHeader("CorID"));
		assertFalse(agent.logged("Frontend Metric ended"));
		assertFalse(agent.logged("ERROR"));
	}
}
