// Stand-in for the APM agent's API (the agent itself can't be had): one traced method of a PBD line.
package com.wily.introscope.agent.trace;

public class ProbeIdentification {
	private final String className;
	private final String methodName;
	private final String methodDescriptor;
	private final String metricName;

	public ProbeIdentification(String className, String methodName, String methodDescriptor, String metricName) {
		this.className = className;
		this.methodName = methodName;
		this.methodDescriptor = methodDescriptor;
		this.metricName = metricName;
	}

	/** The JVM descriptor, e.g. "(Lorg/apache/http/HttpRequest;)V". */
	public String getProbeMethodDescriptor() {
		return methodDescriptor;
	}

	public String getMetricName() {
		return metricName;
	}

	public String toString() {
		return className + "." + methodName + methodDescriptor;
	}
}
