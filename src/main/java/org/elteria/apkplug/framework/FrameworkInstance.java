package org.elteria.apkplug.framework;

import org.osgi.framework.BundleContext;

/**
 * What FrameworkFactory.start returns, also kept as getFramework.
 */
public interface FrameworkInstance {

	/**
	 * null while the framework does not run.
	 */
	BundleContext getSystemBundleContext();
}
