/*
 * Holds at most one saved Android Bundle per package name in memory. Saving again under the same
 * name replaces the earlier entry. getAndRemoveBundle hands the entry out once and returns null
 * afterwards, or when nothing was saved.
 */
package org.elteria.apkplug.frameworkImpl;

import android.os.Bundle;

import java.util.HashMap;

import org.elteria.apkplug.service.BundleCacheService;

public class BundleCacheServiceImpl implements BundleCacheService {


    private HashMap<String, Bundle> tempSavedState = new HashMap<String, Bundle>();

    public void savetBundle(String packageName, Bundle bundle) {
        tempSavedState.put(packageName, bundle);
    }

    public Bundle getAndRemoveBundle(String packageName) {
        Bundle tempBundle = tempSavedState.get(packageName);
        // Removal is skipped when there is no entry, so a missing key returns null and leaves the
        // map unchanged.
        if (tempBundle != null) {
            tempSavedState.remove(packageName);
        }
        return tempBundle;
    }
}
