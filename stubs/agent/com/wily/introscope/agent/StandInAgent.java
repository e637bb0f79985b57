// Stand-in for the APM agent (the agent itself can't be had): its feedback channel prints each line
// with its level to standard output.
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;

public class StandInAgent implements IAgent, IModuleFeedbackChannel {
	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return this;
	}

	public void info(String message) {
		System.out.println("[INFO] " + message);
	}

	public void debug(String message) {
		System.out.println("[DEBUG] " + message);
	}

	public void debug(Throwable throwable) {
		debug(String.valueOf(throwable));
	}

	public void error(String message) {
		System.out.println("[ERROR] " + message);
	}

	public void error(Throwable throwable) {
		error(String.valueOf(throwable));
	}
}
