// Stand-in for the APM agent's API (the agent itself can't be had): the base of a tracer that the
// agent creates once per traced method of a PBD line, and calls at each invocation of that method.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory {
	private final IAgent agent;
	private final AttributeListing parameters;
	private final ProbeIdentification probe;
	private final INameFormatter nameFormatter;

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		this.agent = agent;
		this.parameters = parameters;
		this.probe = probe;
		String formatterClass = getParameter("nameformatter");
		try {
			nameFormatter = formatterClass == null ? null : (INameFormatter) Class.forName(formatterClass)
					.getConstructor(IAgent.class).newInstance(agent);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create name formatter " + formatterClass, e);
		}
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract boolean ITracerFactory_isShutoff();

	public IAgent getAgent() {
		return agent;
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
		return defaultLevel;
	}

	/** The metric name of the probe, through the tracer's name formatter when it has one. */
	public String formatParameterizedName(InvocationData data) {
		String name = probe.getMetricName();
		return nameFormatter == null ? name : nameFormatter.INameFormatter_format(name, data);
	}
}
