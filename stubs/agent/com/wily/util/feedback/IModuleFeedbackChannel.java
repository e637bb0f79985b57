// Stand-in for the APM agent's API (the agent itself can't be had): the channel a module logs through.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
	void info(String message);

	void debug(String message);

	void debug(Throwable throwable);

	void error(String message);

	void error(Throwable throwable);
}
