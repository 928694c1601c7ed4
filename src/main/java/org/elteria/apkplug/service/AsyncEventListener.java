package org.elteria.apkplug.service;

/**
 * Callbacks for BundleManagerService's asynchronous init, refresh and install.
 */
public interface AsyncEventListener {

	/**
	 * A status of 1 or above when done, negative on failure.
	 */
	void onFinish(int status);

	void onProgress(int progress, int total);
}
