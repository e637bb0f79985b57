/*
 * Checks that all four tracers report shut off only when the enableApacheNio system property is
 * "true". The same instances are expected to flip after the property is set, so the test expects
 * the switch to be read when isShutoff is called, not when a tracer is built.
 */
package com.ca.apm.extensions.nio.utils;

import com.ca.apm.extensions.nio.TestAgent;
import com.ca.apm.extensions.nio.tracer.HttpReceiveCorrelationTracer;
import com.ca.apm.extensions.nio.tracer.HttpSendCorrelationTracer;
import com.ca.apm.extensions.nio.tracer.IOReactorCorrelationStartTracer;
import com.ca.apm.extensions.nio.tracer.IOReactorExecutionFrontendTracer;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.util.properties.AttributeListing;
import org.junit.After;
import org.junit.Test;

import static com.ca.apm.extensions.nio.TestAgent.PROBE;
import static org.junit.Assert.assertEquals;

public class ApacheNioServiceTest {
	private final TestAgent agent = new TestAgent();
	/**
	 * An empty listing means no nameformatter, so the base constructor creates no name formatter.
	 */
	private final AttributeListing parameters = new AttributeListing();
	private final ASingleInstanceTracerFactory[] tracers = { new HttpSendCorrelationTracer(agent, parameters, PROBE, null),
			new HttpReceiveCorrelationTracer(agent, parameters, PROBE, null), new IOReactorCorrelationStartTracer(agent, parameters, PROBE, null),
			new IOReactorExecutionFrontendTracer(agent, parameters, PROBE, null) };

	@After
	public void clearSwitch() {
		System.clearProperty("enableApacheNio");
	}

	private String shutoff() {
		// Joining the four answers with trailing spaces lets one assertEquals check all of them in
		// order.
		String result = "";
		for (ASingleInstanceTracerFactory tracer : tracers) {
			result += tracer.ITracerFactory_isShutoff() + " ";
		}
		return result;
	}

	@Test
	public void shutsEveryTracerOffWhenApacheNioIsEnabled() {
		assertEquals("false false false false ", shutoff());
		System.setProperty("enableApacheNio", "true");
		assertEquals("true true true true ", shutoff());
	}
}
