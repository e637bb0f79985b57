/*
 * Turns an I/O reactor event into a correlated frontend transaction when the HTTP request behind
 * it carries a CorID header. From the selection key in the first argument the tracer reaches the
 * I/O session and looks for an exchange state. If there is none, or it yields no request, the
 * tracer falls back to the client exchange handler's current request. A request with a CorID value
 * starts the inherited frontend trace, adopts the incoming id and replaces the header with a new
 * outgoing id. Exchange states are kept on the invocation data so finishTrace can attach them to
 * the transaction root.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.utils.ApacheNioService;
import com.ca.apm.extensions.nio.utils.ForgeUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class IOReactorExecutionFrontendTracer extends FrontendTracer {
	private IModuleFeedbackChannel logger;

	/**
	 * Marker put in the invocation data once the frontend trace has started, so finishTrace can
	 * tell whether to end it.
	 */
	private static final String IOREACTOR_CORRELATED = "IO-Correlated";
	/**
	 * Keys used both as extra component parameters and as invocation data entries that carry
	 * exchange states from start to finish.
	 */
	private static final String REQUEST_STATE = "Request State";
	private static final String RESPONSE_STATE = "Response State";

	public IOReactorExecutionFrontendTracer(IAgent agent,
							AttributeListing parameters, ProbeIdentification probe,
							Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();
		logger.info("IOReactorExecutionFrontendTracer::IOReactorExecutionFrontendTracer::ITracerFactory_isShutoff");
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object selectionKey = data.getInvocationParameterAsObject(0);
			Object ioSession = ReflectionUtils.invokeMethodOnObject(
					selectionKey, "attachment", true, logger);
			Object exchangeState = ForgeUtils.invokeMethodOnObject(ioSession,
					"getAttribute", new Class[] { String.class },
					new Object[] { "http.nio.http-exchange-state" }, true,
					logger);

			Object request = null;

			if (exchangeState != null) {
				request = setRequestStates(exchangeState, data);
			} else {
				logger.debug("No exchange state found");
			}
			// The handler lookup also runs when an exchange state exists but its getRequest
			// returned null.
			if (request == null) {
				Object httpAsyncClientExchangeHandler = ForgeUtils
						.invokeMethodOnObject(ioSession, "getAttribute",
								new Class[] { String.class },
								new Object[] { "http.nio.exchange-handler" },
								true, logger);

				if (httpAsyncClientExchangeHandler != null) {
					if (ForgeUtils
							.implementsInheritance(
									httpAsyncClientExchangeHandler,
									"org.apache.http.impl.nio.client.AbstractClientExchangeHandler")) {
						// The call names AbstractClientExchangeHandler as the declaring class and
						// resolves it through the handler's own class loader.
						request = ForgeUtils
								.invokeMethodOnObject(
										httpAsyncClientExchangeHandler
												.getClass().getClassLoader(),
										"org.apache.http.impl.nio.client.AbstractClientExchangeHandler",
										httpAsyncClientExchangeHandler,
										"getCurrentRequest", new String[] {},
										new Object[] {}, false, logger);
					}
				} else {
					logger.debug("No exchange handler on request");
				}
			} else {
				logger.debug("No request found");
			}
			if (request != null) {
				String correlationId = readCorrelationId(request);
				// Requests without a CorID header are left alone: no frontend trace is started and
				// the marker stays unset.
				if (correlationId != null) {
					super.ITracer_startTrace(tracerIndex, data);
					// The marker is written only after the inherited start returns, so if that
					// start throws, finishTrace will not try to end a trace that never began.
					data.put(IOREACTOR_CORRELATED, IOREACTOR_CORRELATED);
					// The incoming id is adopted first, and then a second CorrelationId provides
					// the outgoing value written back under CorID on the same request.
					new CorrelationId(correlationId);
					ForgeUtils
							.invokeMethodOnObject(request, "setHeader",
									new Class[] { String.class, String.class },
									new Object[] {
											"CorID",
											new CorrelationId()
													.getOutgoingCorrelationIdStrippedForHeader() },
									true, logger);
					logger.debug("IOReactorExecutionFrontendTracer: correlationId  = "
							+ correlationId.substring(0, Math.min(50, correlationId.length())));
				}
			}
		} catch (Exception e) {
			logger.error("Error on IOReactor Execution: " + e.getMessage());
			logger.error(e);
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		// States are attached as root parameters only while a transaction root exists. They are
		// copied whether or not this invocation started the frontend trace.
		if (VirtualStack.getTransactionCache().getRoot() != null) {
			VirtualStack stack = new VirtualStack(getAgent());

			Object requestState = data.get(REQUEST_STATE);
			if (requestState != null) {
				stack.addRootParameter(REQUEST_STATE, requestState.toString());
			}

			Object responseState = data.get(RESPONSE_STATE);
			if (responseState != null) {
				stack.addRootParameter(RESPONSE_STATE,
						responseState.toString());
			}

		}
		// Only finish the frontend trace if it was started for this invocation.
		if (data.get(IOREACTOR_CORRELATED) != null) {
			super.ITracer_finishTrace(tracerIndex, data);
		}

	}

	private Object setRequestStates(Object exchangeState, InvocationData data)
			throws IllegalAccessException, InvocationTargetException,
			ReflectionLookupException {
		// Each state is recorded in its string form, both on the component tracer and in the
		// invocation data; a null state is skipped.
		Object requestState = ReflectionUtils.invokeMethodOnObject(
				exchangeState, "getRequestState", true, logger);
		if (requestState != null) {
			getComponentTracer().addExtraParameter(REQUEST_STATE,
					requestState.toString());
			data.put(REQUEST_STATE, requestState.toString());
			logger.debug("Request State = " + requestState.toString());

		} else {
			logger.debug("No Request State found");
		}
		Object responseState = ReflectionUtils.invokeMethodOnObject(
				exchangeState, "getResponseState", true, logger);
		if (responseState != null) {
			getComponentTracer().addExtraParameter(RESPONSE_STATE,
					responseState.toString());
			data.put(RESPONSE_STATE, responseState.toString());
			logger.debug("Response State = " + responseState.toString());
		} else {
			logger.debug("No Request State found");
		}

		// The request is returned even when neither state was found, and reflection exceptions
		// propagate to the catch in ITracer_startTrace.
		return ReflectionUtils.invokeMethodOnObject(exchangeState,
				"getRequest", true, logger);
	}

	private String readCorrelationId(Object request)
			throws ReflectionLookupException, IllegalAccessException,
			InvocationTargetException {
		Object header = ForgeUtils.invokeMethodOnObject(request,
				"getFirstHeader", new Class[] { String.class },
				new Object[] { "CorID" }, true, logger);
		// Returns null when the request has no CorID header; otherwise the header value is cast to
		// String.
		if (header != null) {
			return (String) ReflectionUtils
					.invokeMethodOnObject(header, "getValue", true, logger);
		}
		return null;
	}

	public boolean ITracerFactory_isShutoff() {
		return ApacheNioService.enableApacheNio();
	}
}
