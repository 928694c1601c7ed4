package org.osgi.framework;

/**
 * Named by a bundle's Bundle-Activator header; called when the bundle starts and stops.
 */
public interface BundleActivator {

	/**
	 * Not called at load when Bundle-AutoStartup is false; start() calls it later.
	 */
	void onStart(BundleContext context);

	void onStop(BundleContext context);
}
