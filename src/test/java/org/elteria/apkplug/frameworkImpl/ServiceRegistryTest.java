/*
 * Tests the framework's service registry through the system bundle's context under Robolectric.
 * Each test boots a fresh host in setUp and shuts it down in tearDown, so no registration outlives
 * its test. The tests expect a lookup by class name to return the latest registration, a property
 * filter to match exact values, getService and ungetService to keep a use count that decides
 * whether a reference is listed as in use, and registering an object that does not implement its
 * name to throw.
 */
package org.elteria.apkplug.frameworkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRegistryTest {

	BundleContext context;

	@Before
	public void setUp() {
		context = Host.boot().getSystemBundleContext();
	}

	@After
	public void tearDown() {
		Host.shutdown();
	}

	@Test
	public void registeredServiceIsFoundByNameAndTheLaterOneWins() {
		// Two separate lambdas, so assertSame can tell which registration a lookup returned.
		Runnable first = () -> { };
		Runnable second = () -> { };
		context.registerService(Runnable.class.getName(), first, null);
		assertSame(first, context.getService(context.getServiceReference(Runnable.class.getName())));
		context.registerService(Runnable.class.getName(), second, null);
		ServiceReference ref = context.getServiceReference(Runnable.class.getName());
		assertSame(second, context.getService(ref));
		// The reference reports the bundle whose context registered the service, here the system
		// bundle.
		assertSame(context.getBundle(), ref.getBundle());
	}

	@Test
	public void referencesMatchAPropertyValue() {
		HashMap<String, Object> red = new HashMap<String, Object>();
		red.put("color", "red");
		HashMap<String, Object> blue = new HashMap<String, Object>();
		blue.put("color", "blue");
		Runnable redService = () -> { };
		context.registerService(Runnable.class.getName(), redService, red);
		context.registerService(Runnable.class.getName(), (Runnable) () -> { }, blue);
		ServiceReference[] refs = context.getServiceReferences("color", "red");
		assertEquals(1, refs.length);
		assertSame(redService, context.getService(refs[0]));
		// A value that no registration carries gives an empty array, not null.
		assertEquals(0, context.getServiceReferences("color", "green").length);
	}

	@Test
	public void getAndUngetCountUses() {
		context.registerService(Runnable.class.getName(), (Runnable) () -> { }, null);
		ServiceReference ref = context.getServiceReference(Runnable.class.getName());
		ApkBundleImpl bundle = (ApkBundleImpl) context.getBundle();
		assertTrue(Arrays.asList(bundle.getRegisteredServices()).contains(ref));
		// Before any getService the count is zero, so ungetService returns false; after two gets
		// the first unget returns true and the reference is still in use, and only the second
		// removes it from getServicesInUse.
		assertFalse(context.ungetService(ref));
		context.getService(ref);
		context.getService(ref);
		assertTrue(context.ungetService(ref));
		assertTrue(Arrays.asList(bundle.getServicesInUse()).contains(ref));
		assertTrue(context.ungetService(ref));
		assertFalse(Arrays.asList(bundle.getServicesInUse()).contains(ref));
	}

	@Test(expected = RuntimeException.class)
	public void aServiceThatDoesNotImplementItsNameIsRefused() {
		context.registerService(Runnable.class.getName(), "not a runnable", null);
	}
}
