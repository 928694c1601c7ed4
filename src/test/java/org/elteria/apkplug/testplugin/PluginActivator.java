package org.elteria.apkplug.testplugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The test plugin's Bundle-Activator: registers a Greeting and records its calls.
 */
public class PluginActivator implements BundleActivator {

	/**
	 * Static so tests can read these without the instance. The manager test clears both before
	 * each run.
	 */
	public static BundleContext started;
	public static BundleContext stopped;

	@Override
	public void onStart(BundleContext context) {
		started = context;
		// Plugins that import Greeting are started after this registration.
		context.registerService(Greeting.class.getName(), new Greeting(), null);
	}

	@Override
	public void onStop(BundleContext context) {
		stopped = context;
	}
}
