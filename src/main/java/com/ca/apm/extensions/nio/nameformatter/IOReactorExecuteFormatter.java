/*
 * Rewrites a metric name by replacing its {url} placeholder with the HTTP target stored on the I/O
 * session behind the traced call's first argument. The target is cut to at most six
 * slash-separated segments. It is reached through the selection key's attachment and that
 * session's "http.session.attachment" attribute. Any failure along the way is logged, and the name
 * is returned exactly as it came in, because the replacement is the last step.
 */
package com.ca.apm.extensions.nio.nameformatter;

import com.ca.apm.extensions.nio.utils.ForgeUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

public class IOReactorExecuteFormatter implements INameFormatter {
	private IAgent agent;
	
	private static final String URL = "{url}"; 

	public IOReactorExecuteFormatter(IAgent agent) {
		this.agent = agent;
	}
	
	public String INameFormatter_format(String name, InvocationData data) {
		return buildUrlName(name,data);
	}

	public String buildUrlName(String name, InvocationData data){
		StringBuffer newUrl = new StringBuffer();
		try {
			// Names without the placeholder skip every reflective lookup and come back unchanged.
			if (name.indexOf(URL)> -1){
				Object selectionKey = data.getInvocationParameterAsObject(0);
				Object ioSession = ReflectionUtils.invokeMethodOnObject(selectionKey, "attachment", true, agent.IAgent_getModuleFeedback());
				Object sessionAttachment = ForgeUtils.invokeMethodOnObject(ioSession, "getAttribute", new Class[] {String.class},  new Object[] {"http.session.attachment"}, true, agent.IAgent_getModuleFeedback());

				String target = sessionAttachment.toString();
				target = ReflectionUtils.formatToBeResourceSafe(target);
				String[] segments = target.split("/");
				// keep at most the first six segments of the target
				for (int i=0; i<segments.length; i++) {
					newUrl.append(segments[i]);
					// The loop breaks before a slash is appended, so the result has no trailing
					// separator: a target splitting into a,b,c,d,e,f,g yields "a/b/c/d/e/f", and
					// one splitting into a,b stays "a/b".
					if (i==5 || i==segments.length - 1)
						break;
					newUrl.append("/");
				}
				name = name.replace(URL, newUrl.toString());
			}
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error("Error on IOReactorExecuteFormatter Execution: " + e.getMessage());
			agent.IAgent_getModuleFeedback().error(e);
		}
		return name;
	}
	

}
