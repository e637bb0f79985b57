package com.ca.apm.extensions.nio.utils;

import com.ca.apm.extensions.nio.TestAgent;
import com.wily.introscope.agent.util.ReflectionLookupException;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ReflectionLookupStoreTest {
	private final TestAgent agent = new TestAgent();
	private final ClassLoader loader = getClass().getClassLoader();
	private int count = 7;

	private String echo(String value) {
		return value;
	}

	@Test
	public void looksUpMethodsClassesFieldsAndEnumConstantsOnce() throws Exception {
		Method method = ReflectionLookupStore.lookupMethod(this, "echo", new String[] { "java.lang.String" }, false, agent);
		assertEquals("x", method.invoke(this, "x"));
		assertSame(method, ReflectionLookupStore.lookupMethod(this, "echo", new Class[] { String.class }, false, agent));
		assertEquals(7, ReflectionLookupStore.lookupField(loader, getClass().getName(), "count", false).getInt(this));
		assertSame(String.class, ReflectionLookupStore.lookupClass("java.lang.String", loader));
		assertSame(TimeUnit.SECONDS, ReflectionLookupStore.lookupEnumerationObject(loader, "java.util.concurrent.TimeUnit", "SECONDS"));
	}

	@Test
	public void failedLookupsThrowReflectionLookupException() {
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupMethod(this, "missing", true, agent));
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupClass("no.such.Type", loader));
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupField(loader, getClass().getName(), "missing", false));
		assertThrows(ReflectionLookupException.class, () -> ReflectionLookupStore.lookupEnumerationObject(loader, "java.util.concurrent.TimeUnit", "NEVER"));
		assertTrue(agent.logged("Available methods on class"));
	}

	@Test
	public void implementsInheritanceFollowsSuperclassesAndInterfaces() {
		BasicHttpRequest request = new BasicHttpRequest("GET", "/");
		assertTrue(ForgeUtils.implementsInheritance(request, "org.apache.http.message.AbstractHttpMessage"));
		assertTrue(ForgeUtils.implementsInheritance(request, "org.apache.http.HttpMessage"));
		assertFalse(ForgeUtils.implementsInheritance(request, "org.apache.http.HttpResponse"));
	}
}
