/*
 * Declares the plugin manager's operations: start-up with completion callbacks, loading the
 * server's plugin list, a cancellable download, and lookup or removal of plugins by package name.
 */
package org.elteria.apkplug.service;

import android.content.Context;

import java.util.Collection;

import org.osgi.framework.Bundle;

/**
 * Installs, updates and removes plugins, from the host's assets or a server.
 */
public interface BundleManagerService {

	/**
	 * Completion arrives through listener.onFinish; the tests wait for status 1.
	 */
	void init(Context context, AsyncEventListener listener);

	boolean isBootCompleted();

	void refreshRemoteBundleInfo(String url, AsyncEventListener listener);

	Cancelable installRemoteBundlePackage(Bundle bundle, AsyncEventListener listener);

	boolean unInstallPlugin(String packageName);

	boolean isInstalled(String packageName);

	Bundle getBundleInfo(String packageName);

	Bundle[] getAllBundles();

	Bundle[] getInstalledBundles();

	Collection<Bundle> getAllPlugin();
}
