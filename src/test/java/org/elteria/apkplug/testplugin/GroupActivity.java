/*
 * ActivityGroup subclass with no members, keeping all of ActivityGroup's default behavior.
 */
package org.elteria.apkplug.testplugin;

import android.app.ActivityGroup;

public class GroupActivity extends ActivityGroup {
}
