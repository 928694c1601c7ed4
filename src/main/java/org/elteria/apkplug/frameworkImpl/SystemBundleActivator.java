/*
 * Activator of the system bundle. onStart creates the start-activity, bundle-manager and
 * bundle-cache services and registers each under its interface name with no properties, keeping
 * both the implementation and the registration. PluginInstrumentation and
 * PluginLocalActivityManager reach startActivityServiceImpl through this activator, so it is null
 * until onStart has run. onStop passes each of the three references to ungetService.
 */
package org.elteria.apkplug.frameworkImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.elteria.apkplug.pluginmanager.BundleManagerServiceImpl;
import org.elteria.apkplug.service.BundleCacheService;
import org.elteria.apkplug.service.BundleManagerService;
import org.elteria.apkplug.service.StartActivityService;

public class SystemBundleActivator implements BundleActivator {

	ServiceRegistration startActivityRegistration;
	StartActivityServiceImpl startActivityServiceImpl;
	
	ServiceRegistration bundleManagerRegistration;
	BundleManagerServiceImpl bundleManagerServiceImpl;
	ServiceRegistration bundleCacheRegistration;
	BundleCacheServiceImpl bundleCacheServiceImpl;
	
	@Override
	public void onStart(BundleContext context) {
		startActivityServiceImpl = new StartActivityServiceImpl();
		startActivityRegistration = context.registerService(
				StartActivityService.class.getName(), startActivityServiceImpl, null);
		bundleManagerServiceImpl = new BundleManagerServiceImpl();
		bundleManagerRegistration = context.registerService(BundleManagerService.class.getName(), bundleManagerServiceImpl, null);
		bundleCacheServiceImpl = new BundleCacheServiceImpl();
		bundleCacheRegistration = context.registerService(BundleCacheService.class.getName(), bundleCacheServiceImpl, null);
	}

	@Override
	public void onStop(BundleContext context) {
		context.ungetService(startActivityRegistration.getReference());
		context.ungetService(bundleManagerRegistration.getReference());
		context.ungetService(bundleCacheRegistration.getReference());
	}
}
