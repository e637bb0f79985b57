// Stand-in for the APM agent's API (the agent itself can't be had).
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;

public interface IAgent {
	IModuleFeedbackChannel IAgent_getModuleFeedback();
}
