package org.elteria.apkplug.framework;

/**
 * Settings that the host hands to the framework.
 */
public interface PropertyInstance {

	/**
	 * A hostVersionCode that is null or not an integer is ignored.
	 */
	String getProperty(String key);

	/**
	 * Package names of the bundles to start with the framework.
	 */
	String[] AutoStart();
}
