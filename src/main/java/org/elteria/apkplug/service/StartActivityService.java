package org.elteria.apkplug.service;

import android.content.Intent;

/**
 * For a plugin package, points the intent at a host tag activity.
 */
public interface StartActivityService {

	/**
	 * Starts the intent's activity from the given plugin package.
	 */
	void StartActivity(String packageName, Intent startIntent);
}
