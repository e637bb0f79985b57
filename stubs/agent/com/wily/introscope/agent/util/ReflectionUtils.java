// Stand-in for the APM agent's API (the agent itself can't be had): reflective calls made by name.
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
	public static Object invokeMethodOnObject(Object target, String methodName, boolean publicOnly,
			IModuleFeedbackChannel feedback) throws ReflectionLookupException, IllegalAccessException,
			InvocationTargetException {
		return invokeMethodOnObject(target, methodName, new String[0], new Object[0], publicOnly, feedback);
	}

	/** The parameter types are loaded by name through the target's class loader. */
	public static Object invokeMethodOnObject(Object target, String methodName, String[] typeNames,
			Object[] arguments, boolean publicOnly, IModuleFeedbackChannel feedback)
			throws ReflectionLookupException, IllegalAccessException, InvocationTargetException {
		Method method;
		try {
			Class targetClass = target.getClass();
			Class[] types = new Class[typeNames.length];
			for (int i = 0; i < typeNames.length; i++) {
				types[i] = Class.forName(typeNames[i], false, targetClass.getClassLoader());
			}
			method = publicOnly ? targetClass.getMethod(methodName, types) : targetClass.getDeclaredMethod(methodName, types);
		} catch (Exception e) {
			feedback.debug("Error looking up method " + methodName + ": " + e);
			throw new ReflectionLookupException("Error looking up method " + methodName, e);
		}
		// public methods of non-public classes need this too
		method.setAccessible(true);
		return method.invoke(target, arguments);
	}

	/** Replaces the characters that separate the parts of a metric name. */
	public static String formatToBeResourceSafe(String name) {
		return name.replace('|', '_').replace(':', '_');
	}
}
