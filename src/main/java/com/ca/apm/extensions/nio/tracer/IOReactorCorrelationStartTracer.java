/*
 * Injects a new correlation id into the request of an asynchronous Apache HTTP client call. The
 * probed method's descriptor is read to find which argument is an HttpRequest, or an
 * HttpAsyncRequestProducer from which a request can be generated. A CorID header with a fresh
 * outgoing id is then set on that request. Reflection errors are logged and leave the request
 * untouched, and the finish and transaction hooks do nothing.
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

public class IOReactorCorrelationStartTracer extends
		ASingleInstanceTracerFactoryHC {
	private IModuleFeedbackChannel logger;

		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		}

		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
			try {
				String method = data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor();
				method = method.replace("(", "");
				// Each piece's position is used directly as the argument index. For
				// "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)V" the pieces are
				// "Lorg/apache/http/HttpHost", "Lorg/apache/http/HttpRequest" and ")V". Their
				// simple names HttpHost and HttpRequest give argument index 1.
				String[] parameters = method.split(";");
				Object request =null;
				
				for (int i=0; i < parameters.length; i++) {
					String parameter = parameters[i];
					String classname = parameter.substring(parameter.lastIndexOf("/")+1);
					// An HttpRequest argument ends the scan even when its value is null, in which
					// case nothing is injected.
					if (classname.equals("HttpRequest")){
						request = data.getInvocationParameterAsObject(i);
						break;
					} else if (classname.equals("HttpAsyncRequestProducer")) {
						Object requestProducer = data.getInvocationParameterAsObject(i);
						// A producer that does not derive from BasicAsyncRequestProducer is passed
						// over, and the scan continues with the next argument.
						if ( ForgeUtils.implementsInheritance(requestProducer, "org.apache.http.nio.protocol.BasicAsyncRequestProducer")) {
							request = ReflectionUtils.invokeMethodOnObject(requestProducer, "generateRequest", true, logger);
							break;
						}
					}
				}
				
				if (request != null){
					CorrelationId id = new CorrelationId();
					String corId = id.getOutgoingCorrelationIdStrippedForHeader();
					ForgeUtils.invokeMethodOnObject(request, "setHeader", new Class[] {String.class, String.class}, new Object[] {"CorID", corId}, true, logger);
					logger.debug("IOReactorCorrelationStartTracer inserted correlation ID: " + corId.substring(0,50));
				} else {
					logger.debug("IOReactorCorrelationStartTracer could not insert correlation ID");
				}
			} catch (Exception e) {
				logger.error("Error analyzing async client call: " + e.getMessage());
				logger.error(e);				
			}
		}

		public IOReactorCorrelationStartTracer(IAgent agent,
				AttributeListing parameters, ProbeIdentification probe,
				Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
			logger = agent.IAgent_getModuleFeedback();
			logger.info("IOReactorCorrelationStartTracer::IOReactorCorrelationStartTracer");		}

		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return ReentrancyLevel.kNone;
		}

		public boolean ITracerFactory_isShutoff() {
			return ApacheNioService.enableApacheNio();
		}

		@Override
		protected void doOnAbortedTransactionEndTrace(int tracerIndex,
				IStackElement stackElement) {

		}

		@Override
		public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
				ITransactionElement transactionElement) {

		}

		@Override
		public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
				ITransactionElement transactionElement) {

		}		
	}
