/*
 * Checks ReflectionLookupStore's cached lookups of methods, classes, fields and enum constants,
 * using private members of the test class so non-public lookups are needed. Repeated lookups are
 * expected to return the same objects, while overloads and same-named classes from two loaders
 * stay apart. It also covers failed lookups throwing ReflectionLookupException and
 * ForgeUtils.implementsInheritance walking superclasses and interfaces.
 */
package com.ca.apm.extensions.nio.utils;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.util.ReflectionLookupException;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ReflectionLookupStoreTest {
	private final TestAgent agent = new TestAgent();
	private final ClassLoader loader = getClass().getClassLoader();
	/**
	 * A private field, so reading 7 back shows the looked-up field was made accessible.
	 */
	private int count = 7;

	/**
	 * Two overloads that differ only by parameter type, so a cache keyed on the name alone would
	 * return the wrong one; the int overload prefixes "int " to tell them apart.
	 */
	private String echo(String value) {
		return value;
	}

	private String echo(int value) {
		return "int " + value;
	}

	@Test
	public void looksUpMethodsClassesFieldsAndEnumConstantsOnce() throws Exception {
		Method method = ReflectionLookupStore.lookupMethod(this, "echo", new String[] { "java.lang.String" }, false, agent);
		assertEquals("x", method.invoke(this, "x"));
		// Looking up by type-name strings and then by a Class array must give the very same
		// Method, so both forms share one cache entry.
		assertSame(method, ReflectionLookupStore.lookupMethod(this, "echo", new Class[] { String.class }, false, agent));
		assertEquals(7, ReflectionLookupStore.lookupField(loader, getClass().getName(), "count", false).getInt(this));
		assertSame(String.class, ReflectionLookupStore.lookupClass("java.lang.String", loader));
		assertSame(TimeUnit.SECONDS, ReflectionLookupStore.lookupEnumerationObject(loader, "java.util.concurrent.TimeUnit", "SECONDS"));
	}

	@Test
	public void keepsOverloadsAndSameNamedClassesOfOtherLoadersApart() throws Exception {
		ReflectionLookupStore.lookupMethod(this, "echo", new Class[] { String.class }, false, agent);
		// Even with the String overload cached first, asking for int must give echo(int), which
		// returns "int 5".
		assertEquals("int 5", ReflectionLookupStore.lookupMethod(this, "echo", new Class[] { int.class }, false, agent).invoke(this, 5));
		String name = ApacheNioService.class.getName();
		// With a null parent, this loader defines ApacheNioService itself from the same code
		// location instead of delegating, giving a second class with the same name.
		ClassLoader other = new URLClassLoader(new URL[] { ApacheNioService.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		assertSame(ApacheNioService.class, ReflectionLookupStore.lookupClass(name, loader));
		Class otherClass = ReflectionLookupStore.lookupClass(name, other);
		assertNotSame(ApacheNioService.class, otherClass);
		ReflectionLookupStore.lookupMethodOnClass(ApacheNioService.class, "enableApacheNio", new String[0], true, agent);
		// The first lookup is made on the other class so that a cache keyed on class name alone
		// would return a method declared by the wrong class.
		assertSame(otherClass, ReflectionLookupStore.lookupMethodOnClass(otherClass, "enableApacheNio", new String[0], true, agent).getDeclaringClass());
	}

	@Test
	public void failedLookupsThrowReflectionLookupException() {
		// The overload without argument types.
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupMethod(this, "missing", true, agent));
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupClass("no.such.Type", loader));
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupField(loader, getClass().getName(), "missing", false));
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupEnumerationObject(loader, "java.util.concurrent.TimeUnit", "NEVER"));
		// A failed method lookup is expected to log the class's available methods to the feedback
		// channel.
		assertTrue(agent.logged("Available methods on class"));
	}

	@Test
	public void implementsInheritanceFollowsSuperclassesAndInterfaces() {
		BasicHttpRequest request = new BasicHttpRequest("GET", "/");
		// AbstractHttpMessage is reached as a superclass and HttpMessage as an interface through
		// hasName's recursion, while HttpResponse is unrelated.
		assertTrue(ForgeUtils.implementsInheritance(request, "org.apache.http.message.AbstractHttpMessage"));
		assertTrue(ForgeUtils.implementsInheritance(request, "org.apache.http.HttpMessage"));
		assertFalse(ForgeUtils.implementsInheritance(request, "org.apache.http.HttpResponse"));
	}
}
