// Stand-in for the APM agent's API (the agent itself can't be had): one call of a traced method,
// with its arguments and the values a tracer keeps from its start to its finish.
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

public class InvocationData {
	private final ProbeInformation probeInformation;
	private final Object[] arguments;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public InvocationData(ProbeIdentification probe, Object... arguments) {
		this.probeInformation = new ProbeInformation(probe);
		this.arguments = arguments;
	}

	public boolean hasInvocationParametersAvailable() {
		return arguments != null && arguments.length > 0;
	}

	public Object getInvocationParameterAsObject(int index) {
		return arguments[index];
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public static class ProbeInformation {
		private final ProbeIdentification probe;

		ProbeInformation(ProbeIdentification probe) {
			this.probe = probe;
		}

		public ProbeIdentification getProbeIdentification() {
			return probe;
		}
	}
}
