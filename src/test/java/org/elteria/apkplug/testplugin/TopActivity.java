/*
 * Activity subclass with no members, so it keeps all of Activity's default behavior.
 */
package org.elteria.apkplug.testplugin;

import android.app.Activity;

public class TopActivity extends Activity {
}
