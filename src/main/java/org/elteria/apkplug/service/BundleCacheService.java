package org.elteria.apkplug.service;

import android.os.Bundle;

/**
 * Keeps a plugin's saved state until it is read once.
 */
public interface BundleCacheService {

	/**
	 * Keyed by package name; getAndRemoveBundle returns it once, then null.
	 */
	void savetBundle(String packageName, Bundle bundle);

	Bundle getAndRemoveBundle(String packageName);
}
