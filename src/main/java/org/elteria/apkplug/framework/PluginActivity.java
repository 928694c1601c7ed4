package org.elteria.apkplug.framework;

import android.app.Activity;

/**
 * A host activity declared in the host's manifest that stands in for a plugin activity.
 */
public class PluginActivity extends Activity {
}
