package com.ca.apm.extensions.nio.utils;

import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ForgeUtils {

	public static Object invokeMethodOnObject(Object instance, String methodName, Class[] arguments, Object[] values, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException, IllegalAccessException, InvocationTargetException {
		Method method = ReflectionLookupStore.lookupMethod(instance, methodName, arguments, publicModifier, feedback);
		return method.invoke(instance, values);
	}

	/**
	 * The method is looked up on the named class, loaded through the given class loader, so that a
	 * non-public method declared on a superclass of the instance can be found.
	 */
	public static Object invokeMethodOnObject(ClassLoader classLoader, String className, Object instance, String methodName, String[] parameters, Object[] values, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException, IllegalAccessException, InvocationTargetException {
		Class lookupClass = ReflectionLookupStore.lookupClass(className, classLoader);
		Method method = ReflectionLookupStore.lookupMethodOnClass(lookupClass, methodName, parameters, publicModifier, feedback);
		return method.invoke(instance, values);
	}

	/**
	 * True when the object's class, one of its superclasses, or an interface that any of them
	 * implements has the given name.
	 */
	public static boolean implementsInheritance(Object object, String className) {
		for (Class searchClass = object.getClass(); searchClass != null; searchClass = searchClass.getSuperclass()) {
			if (hasName(searchClass, className)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasName(Class searchClass, String className) {
		if (searchClass.getName().equals(className)) {
			return true;
		}
		for (Class searchInterface : searchClass.getInterfaces()) {
			if (hasName(searchInterface, className)) {
				return true;
			}
		}
		return false;
	}
}
