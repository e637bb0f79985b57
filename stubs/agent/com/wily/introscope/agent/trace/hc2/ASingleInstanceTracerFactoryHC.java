// Stand-in for the APM agent's API (the agent itself can't be had): a tracer with a component tracer,
// which holds this thread's extra trace parameters and cross-process data.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {
	private static final ComponentTracer componentTracer = new ComponentTracer();

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public ComponentTracer getComponentTracer() {
		return componentTracer;
	}

	// Hooks around a component's transaction element; this stand-in records no elements.
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}

	public static class ComponentTracer {
		private final ThreadLocal<Map<String, String>> extraParameters = new ThreadLocal<Map<String, String>>() {
			protected Map<String, String> initialValue() {
				return new LinkedHashMap<String, String>();
			}
		};

		public void addExtraParameter(String name, String value) {
			extraParameters.get().put(name, value);
		}

		/** This thread's extra parameters; they are cleared when a frontend transaction ends. */
		public Map<String, String> getExtraParameters() {
			return extraParameters.get();
		}

		public CrossProcessDataCache getCrossProcessDataCache() {
			return new CrossProcessDataCache();
		}
	}

	public static class CrossProcessDataCache {
		public String getCorrelationID() {
			return CorrelationId.getCurrent();
		}
	}
}
