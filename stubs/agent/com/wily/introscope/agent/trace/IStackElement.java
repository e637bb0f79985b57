// Stand-in for the APM agent's API (the agent itself can't be had).
package com.wily.introscope.agent.trace;

public interface IStackElement {
}
