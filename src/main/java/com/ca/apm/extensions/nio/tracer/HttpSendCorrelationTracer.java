/*
 * Stamps an outgoing Apache HTTP request with a fresh correlation id on entry to the traced
 * method. The first argument is taken as the request, and a new CorrelationId supplies a
 * header-ready string. That string is written under the CorID header by reflection, and a failing
 * write is only logged. Calls without parameters or with a null first argument are skipped, and
 * nothing happens on finish.
 */
package com.ca.apm.extensions.nio.tracer;

import com.ca.apm.extensions.nio.utils.ApacheNioService;
import com.ca.apm.extensions.nio.utils.ForgeUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class HttpSendCorrelationTracer extends ASingleInstanceTracerFactory {
	
	/**
	 * Computed once, when the instance is created, by passing kNone to the inherited
	 * calculateReentrancyLevel; every lookup returns this same value.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	private IModuleFeedbackChannel logger;
	
		public HttpSendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
				Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
			
			logger = agent.IAgent_getModuleFeedback();
			logger.info("HttpSendCorrelationTracer::HttpSendCorrelationTracer");
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		}

		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return reentrancyLevel;
		}

		public boolean ITracerFactory_isShutoff() {
			return ApacheNioService.enableApacheNio();
		}

		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
			
			// get the HTTPRequest object from the method data
			if (data.hasInvocationParametersAvailable()) {
				Object httpReqObj = data.getInvocationParameterAsObject(0);
				if (httpReqObj != null) {

					// Create a correlation identifier and set that into the outbound request's header
					// under the name CorID.
					
					CorrelationId httpCorrelationId = new CorrelationId();
			        // Each traced call creates its own id; nothing is reused between requests.
			        String outboundCID = httpCorrelationId.getOutgoingCorrelationIdStrippedForHeader();
			        
			        try {
			        	logger.debug("Injecting correlation information in HTTP message: " + outboundCID);
						ForgeUtils.invokeMethodOnObject(httpReqObj, "setHeader", new Class[] {String.class, String.class}, new Object[] {"CorID", outboundCID}, true, logger);
			        } catch (Exception e) {
						logger.error("Error adding correlation information to message: " + e.getMessage());
						logger.debug(e);
			        }
				}
			}
		}
	}
