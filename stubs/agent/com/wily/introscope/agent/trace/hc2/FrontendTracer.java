// Stand-in for the APM agent's API (the agent itself can't be had): a tracer whose start opens a
// frontend transaction on this thread and whose finish closes it and reports it.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public abstract class FrontendTracer extends ASingleInstanceTracerFactoryHC {
	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		VirtualStack.getTransactionCache().setRoot(new VirtualStack.Transaction(formatParameterizedName(data)));
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		VirtualStack.Transaction transaction = VirtualStack.getTransactionCache().getRoot();
		VirtualStack.getTransactionCache().setRoot(null);
		Map<String, String> extraParameters = getComponentTracer().getExtraParameters();
		getAgent().IAgent_getModuleFeedback().info("Frontend " + transaction.name + " ended, correlation "
				+ CorrelationId.getCurrent() + ", parameters " + extraParameters + ", root parameters "
				+ transaction.rootParameters);
		extraParameters.clear();
	}
}
