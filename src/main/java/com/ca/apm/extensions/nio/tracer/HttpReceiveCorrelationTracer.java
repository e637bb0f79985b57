/*
 * Picks up a correlation id carried in the CorID header of an inbound Apache HTTP message and
 * passes it to a new agent CorrelationId. The traced method's first argument is the connection,
 * and the "messageType" tracer parameter decides whether its request or its response is read. A
 * non-empty header value is adopted and then removed from the message. A missing, empty or
 * unreadable value resets correlation with a fresh id instead. All work happens on start; the
 * finish and transaction hooks do nothing.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.utils.ApacheNioService;
import com.ca.apm.extensions.nio.utils.ForgeUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class HttpReceiveCorrelationTracer extends ASingleInstanceTracerFactoryHC {
	
	private IModuleFeedbackChannel logger;

		public HttpReceiveCorrelationTracer(IAgent agent,
				AttributeListing parameters, ProbeIdentification probe,
				Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
			logger = agent.IAgent_getModuleFeedback();
			logger.info("HttpReceiveCorrelationTracer::HttpReceiveCorrelationTracer");
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		}

		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return ReentrancyLevel.kNone;
		}

		/**
		 * Shutoff state is whatever ApacheNioService.enableApacheNio reports.
		 */
		public boolean ITracerFactory_isShutoff() {
			return ApacheNioService.enableApacheNio();
		}

		public void ITracer_startTrace(int tracerIndex, InvocationData data) {

			boolean correlationIdFoundInRequest = false;
			String correlationFromMessage = null;
			String messageType = getParameter("messageType");
			String methodName = null;
			
			try {
				
				// Only a case-insensitive "response" selects getHttpResponse; a null or any other
				// value falls back to getHttpRequest. methodName is assigned before anything in
				// the try block can throw, so it is never null at the check further down.
				if (messageType != null && messageType.equalsIgnoreCase("response")) {
					methodName = "getHttpResponse";
				} else {
					methodName = "getHttpRequest";
				}
				
				Object serverConnObject = data.getInvocationParameterAsObject(0);
				Object messageObject = ReflectionUtils.invokeMethodOnObject(serverConnObject, methodName, true, logger);

				if (messageObject != null) {
					logger.debug("Found Request Object");
					
					Object header = ForgeUtils.invokeMethodOnObject(messageObject, "getFirstHeader", new Class[] {String.class},  new Object[] {"CorID"}, true, logger);
				
					if (header != null)   {
	
						correlationFromMessage   = (String) ReflectionUtils.invokeMethodOnObject(header, "getValue", true, logger);
						logger.debug("Found corrleation id in HTTP Header" + correlationFromMessage);
						
						// An empty header value counts as absent and leads to the reset below.
						if (correlationFromMessage != null && correlationFromMessage.length() > 0) {
							
							// The CorrelationId is built only for its side effect, and the object
							// is discarded.
							new CorrelationId(correlationFromMessage, true);
							correlationIdFoundInRequest = true;
	
							// Remove correlation entry from header.
							ReflectionUtils.invokeMethodOnObject(messageObject, "removeHeader", new String[] {"org.apache.http.Header"}, new Object[]  {header}, true, logger);
						}
					}
				}
				
			} catch (Exception e) {
				logger.error("Error Correlation information on HTTP message: " + e.getMessage());
				logger.debug(e);
			}
			
			if (!correlationIdFoundInRequest) {
				logger.debug("No correlation information found in HTTP " + messageType + " . Resetting correlation");
				new CorrelationId();
			}
			
			// Only request messages get this debug line, which shows the correlation id held in
			// the component tracer's cross-process cache.
			if (methodName.contains("Request")) {
				logger.debug("HTTP Request " + formatParameterizedName(data) + " started with " + this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());
			}
		}
		
		@Override
		protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

		}

		@Override
		public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

		}

		@Override
		public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

		}
		
	}
