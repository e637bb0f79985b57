// Stand-in for the APM agent's API (the agent itself can't be had): a tracer's parameters, name to
// value, as the PBD's SetTracerParameter lines give them.
package com.wily.util.properties;

import java.util.Properties;

public class AttributeListing extends Properties {
}
