/*
 * Every overload ends in a two- or three-argument form that checks the switch; the shorter ones
 * supply the apkplug tag and, for e, a null throwable.
 */
package org.elteria.apkplug.util;

/**
 * The library's log: writes through android.util.Log only while enabled.
 */
public class Log {

	public static final String TAG = "apkplug";

	/**
	 * Static, so one switch covers every caller in the process.
	 */
	private static boolean enabled = true;

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String msg) {
		e(TAG, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		e(TAG, msg, tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (enabled) {
			android.util.Log.e(tag, msg, tr);
		}
	}
}
