/*
 * Checks where the start tracer finds the request to tag, chosen by the traced method's JVM
 * descriptor: either an HttpRequest argument or the request held by a BasicAsyncRequestProducer
 * argument. Each call builds a new probe and tracer, so the descriptor can vary from case to case.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.client.methods.ZeroCopyPost;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.junit.Test;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.*;

public class IOReactorCorrelationStartTracerTest {
	/**
	 * Descriptor of an execute taking a request producer and a response consumer.
	 */
	private static final String PRODUCER = "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;)V";
	private final TestAgent agent = new TestAgent();
	private final HttpHost host = new HttpHost("127.0.0.1");
	private final BasicHttpRequest request = new BasicHttpRequest("GET", "/");

	private void execute(String descriptor, Object... arguments) {
		ProbeIdentification probe = new ProbeIdentification("C", "execute", descriptor, "Client");
		// The varargs become the invocation parameters in order, matching the descriptor's
		// argument positions.
		new IOReactorCorrelationStartTracer(agent, new AttributeListing(), probe, null).ITracer_startTrace(0, new InvocationData(probe, arguments));
	}

	@Test
	public void putsANewCorrelationIdIntoTheRequestArgument() {
		execute("(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)V", host, request);
		assertEquals(CorrelationId.getCurrent(), request.getFirstHeader("CorID").getValue());
	}

	@Test
	public void putsANewCorrelationIdIntoTheRequestOfABasicProducer() {
		execute(PRODUCER, new BasicAsyncRequestProducer(host, request), null);
		assertEquals(CorrelationId.getCurrent(), request.getFirstHeader("CorID").getValue());
	}

	@Test
	public void logsWhenNoRequestIsFound() throws Exception {
		// ZeroCopyPost needs a real file, and as a producer that is not a
		// BasicAsyncRequestProducer it offers no request to tag.
		File file = File.createTempFile("post", ".txt");
		file.deleteOnExit();
		execute(PRODUCER, new ZeroCopyPost("http://127.0.0.1/", file, ContentType.TEXT_PLAIN), null);
		// A descriptor with only a host has no request argument, which is the second miss.
		execute("(Lorg/apache/http/HttpHost;)V", host);
		// Each of the two misses is expected to log the same debug line once and no error.
		assertEquals(2, Collections.frequency(agent.lines, "DEBUG IOReactorCorrelationStartTracer could not insert correlation ID"));
		assertFalse(agent.logged("ERROR"));
	}
}
