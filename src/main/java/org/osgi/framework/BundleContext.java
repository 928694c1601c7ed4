package org.osgi.framework;

import android.content.Context;

import java.util.HashMap;

/**
 * A bundle's view of the framework: bundles, services and its own Android context.
 */
public interface BundleContext {

	Bundle getBundle();

	/**
	 * Returns the existing bundle if already loaded; null when the APK or the plugin folder is
	 * missing.
	 */
	Bundle loadBundle(String packageName);

	/**
	 * Stops the loaded bundle, then loads the installed APK anew.
	 */
	Bundle reloadBundle(String packageName);

	Bundle findBundle(String packageName);

	Bundle[] getBundles();

	ServiceRegistration registerService(String interfaceName, Object service, HashMap<String, Object> properties);

	ServiceReference getServiceReference(String interfaceName);

	/**
	 * The references whose property key equals value.
	 */
	ServiceReference[] getServiceReferences(String key, String value);

	Object getService(ServiceReference reference);

	boolean ungetService(ServiceReference reference);

	Context getAPKContext();
}
