package org.osgi.framework;

import android.content.pm.PackageInfo;

import java.util.HashMap;

/**
 * A plugin APK, or the host itself as the system bundle, as the framework runs it.
 */
public interface Bundle {

	void start();

	void stop();

	/**
	 * 16 once started, 32 when stopped; the plugin manager uses its own flags.
	 */
	int getState();

	/**
	 * The plugin's headers from its plugin.properties, such as Bundle-Name and Bundle-Activator.
	 */
	HashMap<String, String> getHeaders();

	String getPackageName();

	String getVersion();

	int getVersionCode();

	PackageInfo getPackageInfo();

	BundleContext getBundleContext();

	ClassLoader getClassLoader();

	String updateUrl();
}
