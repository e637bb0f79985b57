/*
 * Caches reflective lookups of methods, classes, fields and enum constants in static concurrent
 * maps, so repeated lookups skip the reflection work. Each method-lookup overload builds a key
 * with methodKey and checks the cache. On a miss it calls the six-argument lookupMethodOnClass,
 * which resolves the method, makes it accessible and stores it; on failure it reports the class's
 * public methods to the feedback channel and then throws. Class names are resolved through
 * lookupClass without initializing the class. The caches are shared by all callers, and no code
 * here removes entries.
 */
package com.ca.apm.extensions.nio.utils;

import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionLookupStore {
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Keys are the lists built by methodKey; lists compare by content, so a freshly built key
	 * finds an earlier entry.
	 */
	private static Map<Object, Method> methodReflectionCache = new ConcurrentHashMap();
	/**
	 * Class entries are keyed by class loader and name, so the same name loaded by different class
	 * loaders has one entry each.
	 */
	private static Map<Object, Class> classReflectionCache = new ConcurrentHashMap();
	/**
	 * Keyed by the list of class and field name.
	 */
	private static Map<Object, Field> fieldReflectionCache = new ConcurrentHashMap();
	/**
	 * Keyed by the list of enum class and constant name.
	 */
	private static Map<Object, Enum> enumReflectionCache = new ConcurrentHashMap();

	public static Method lookupMethod(Object instance, String methodName, boolean publicModifier, IModuleFeedbackChannel feedback ) throws ReflectionLookupException {
		// With the empty array, the key holds only class and name, so it matches the no-argument
		// method.
		return lookupMethod(instance, methodName, EMPTY_STRING_ARRAY, publicModifier, feedback);
	}

	public static Method lookupMethod(Object instance, String methodName, String[] parameters, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException {
		return lookupMethodOnClass(instance.getClass(), methodName, parameters, publicModifier, feedback);
	}
	
	public static Method lookupMethod(Object instance, String methodName, Class<?>[] arguments, boolean publicModifier, IModuleFeedbackChannel feedback ) throws ReflectionLookupException {
		// The key stores class names, so it equals the key the String[] overload builds from the
		// same names. For example, String.class and "java.lang.String" both give
		// "java.lang.String", so the two overloads share cache entries.
		Object key = methodKey(instance.getClass(), methodName, arguments);
		Method method = methodReflectionCache.get(key);
		if (method == null) {
			method = lookupMethodOnClass(instance.getClass(), methodName, arguments, publicModifier, key, feedback);
		}
		return method;
	}

	/**
	 * Parameter names are turned into classes only when the cache misses.
	 */
	public static Method lookupMethodOnClass(Class classInstance, String methodName, String[] parameters, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException {
		Class[] arguments = null;
		Object key = methodKey(classInstance, methodName, parameters);
		Method method = methodReflectionCache.get(key);
		if (method == null) {
			// Names are resolved against the target class's own loader; for a bootstrap class that
			// loader is null, which Class.forName treats as the bootstrap loader.
			arguments = resolveParameterStrings(parameters, classInstance.getClassLoader());
			method = lookupMethodOnClass(classInstance, methodName, arguments, publicModifier, key, feedback);
		}
		return method;
	}
	
	public static Method lookupMethodOnClass(Class classInstance,
			String methodName, Class<?>[] arguments, boolean publicModifier, Object key, IModuleFeedbackChannel feedback)
			throws ReflectionLookupException {
		try {
			Method method;
			if (publicModifier) {
				// getMethod finds public methods, including inherited ones; getDeclaredMethod
				// finds only this class's own methods, at any access level. publicModifier is not
				// part of the key, so a later call with the other flag gets the cached entry.
				method = classInstance.getMethod(methodName, arguments);
			} else {
				method = classInstance.getDeclaredMethod(methodName, arguments);
			}
			// Made accessible before caching, so every cached Method can be invoked even if it is
			// not public.
			method.setAccessible(true);
			// If two threads miss at once, both look the method up and the later put replaces the
			// earlier one with an equal Method.
			methodReflectionCache.put(key, method);
			return method;
		} catch (Exception e) {
			StringBuffer argumentsBuffer = new StringBuffer();
			if (arguments != null) {
				for (Class argument : arguments) {
					argumentsBuffer.append(argument.getName());
					argumentsBuffer.append(";");
				}
			}
	
			// Used for debugging
			StringBuffer methodsBuffer = new StringBuffer();
			// getMethods lists only public methods, including inherited ones.
			for (Method debugMethod : classInstance.getMethods()) {
				methodsBuffer.append(debugMethod.toString());
				methodsBuffer.append(";");
			}
			
			feedback.error("Available methods on class " + classInstance.getName() + ": " + methodsBuffer.toString());
			
			throw new ReflectionLookupException("Error looking up method "
					+ methodName + " on " + classInstance + " with parameters "
					+ argumentsBuffer.toString(), e);
		}
	}
	
	
	public static Method lookupMethodOnClass(Class classInstance, String methodName, Class<?>[] arguments, boolean publicModifier, IModuleFeedbackChannel feedback ) throws ReflectionLookupException {
		Object key = methodKey(classInstance, methodName, arguments);
		Method method = methodReflectionCache.get(key);
		if (method == null) {
			method = lookupMethodOnClass(classInstance, methodName, arguments, publicModifier, key, feedback);
		}
		
		return method;
	}

	/**
	 * A method is keyed by its class itself, so same-named classes of different class loaders stay
	 * apart, by its name and by its parameter type names, so each overload has its own entry.
	 */
	private static Object methodKey(Class classInstance, String methodName, Object[] parameters) {
		// For example, String.substring(int, int) gives the key [String.class, "substring", "int",
		// "int"].
		List<Object> key = new ArrayList<Object>(Arrays.asList(classInstance, methodName));
		// A null parameter array is treated as no parameters.
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			key.add(parameters[i] instanceof Class ? ((Class) parameters[i]).getName() : parameters[i]);
		}
		return key;
	}

	public static Class[] resolveParameterStrings(String[] parameters,
			ClassLoader classloader) throws ReflectionLookupException {
		Class[] classes = new Class[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			classes[i] = lookupClass(parameters[i], classloader);
		}
		return classes;
	}

	public static Class lookupClass(String className, ClassLoader classloader)
			throws ReflectionLookupException {
		try {
			Class lookupClass = classReflectionCache.get(Arrays.asList(classloader, className));
			if (lookupClass == null) {
				// Passing false loads the class without running its static initializers.
				lookupClass = Class.forName(className, false, classloader);
				// Two threads that miss at once both store the class loaded by the same loader for
				// the same name.
				classReflectionCache.put(Arrays.asList(classloader, className), lookupClass);
			}
			return lookupClass;
		} catch (Exception e) {
			throw new ReflectionLookupException("Error looking up class "
					+ className, e);
		}
	}

	public static Field lookupField(ClassLoader classLoader, String className,
			String fieldName, boolean publicModifier)
			throws ReflectionLookupException {
		try {
			Class searchClass = lookupClass(className, classLoader);
			// Errors from lookupClass are wrapped a second time here, with the field name added.
			return lookupField(searchClass, fieldName, publicModifier);
		} catch (Exception e) {
			throw new ReflectionLookupException("Error looking up field "
					+ fieldName + " on class " + className, e);
		}
	}

	/**
	 * Lookup errors reach the caller unwrapped.
	 */
	static Field lookupField(Class classInstance, String fieldName,
			boolean publicModifier) throws NoSuchFieldException,
			SecurityException {
		// publicModifier is not in the key, so a field cached in one mode is returned in the
		// other.
		Object key = Arrays.asList(classInstance, fieldName);
		Field lookupField = fieldReflectionCache.get(key);
		if (lookupField == null) {
			if (publicModifier) {
				// getField also finds inherited public fields; getDeclaredField finds only this
				// class's own fields.
				lookupField = classInstance.getField(fieldName);
			} else {
				lookupField = classInstance.getDeclaredField(fieldName);
			}
			lookupField.setAccessible(true);
			fieldReflectionCache.put(key, lookupField);
		}
		return lookupField;
	}

	public static Enum lookupEnumerationObject(ClassLoader classloader,
			String className, String enumeration)
			throws ReflectionLookupException {
		try {
			// Uses the same class cache and loader rules as lookupClass.
			Class lookupClass = classReflectionCache.get(Arrays.asList(classloader, className));
			if (lookupClass == null) {
				lookupClass = Class.forName(className, false, classloader);
				classReflectionCache.put(Arrays.asList(classloader, className), lookupClass);
			}

			Object key = Arrays.asList(lookupClass, enumeration);

			Enum result = enumReflectionCache.get(key);
			if (result == null) {
				// Enum.valueOf throws if the class is not an enum or has no constant of that name;
				// the catch below wraps that failure.
				result = Enum.valueOf(lookupClass, enumeration);
				enumReflectionCache.put(key, result);
			}
			return result;
		} catch (Exception e) {
			throw new ReflectionLookupException(
					"Error looking up Enumeration Value " + className + "."
							+ enumeration, e);
		}
	}
}
