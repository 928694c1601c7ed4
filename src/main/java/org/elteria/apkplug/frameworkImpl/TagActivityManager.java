/*
 * Keeps a registry of host activity classes, keyed by class name, that plugin activities can be
 * launched through. Each entry is the class's manifest entry from the system bundle, and only
 * entries with a nonzero theme are kept. `init` registers the two stock plugin activities.
 * `getBestMatchActivity` compares a plugin activity's theme with the registered ones and picks a
 * host class whose theme is equal or has the same translucency. The singleton reads the framework
 * when first created, so the framework must exist before the first `getInstance` call.
 */
package org.elteria.apkplug.frameworkImpl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.framework.PluginActivity;
import org.elteria.apkplug.framework.PluginNormalThemeActivity;
import org.elteria.apkplug.util.Log;

public class TagActivityManager {

	/**
	 * Keys are fully qualified class names. This is a `HashMap`, so iteration order, which decides
	 * both matching and the fallback choice, is not registration order.
	 */
	private Map <String,ManifestActivityInfo.SimpleActivityInfo> activityInfos = new HashMap<String,ManifestActivityInfo.SimpleActivityInfo>();
	/**
	 * The host application's context, used to resolve the theme ids of registered host activities
	 * in `isTranslucent`.
	 */
	private Context applicationContext;
	
	private static TagActivityManager instance;
	
	private TagActivityManager() {
		FrameworkInstanceImpl framework = (FrameworkInstanceImpl) (FrameworkFactory
				.getInstance().getFramework());
		applicationContext = framework.bundlesManager.context;
	}
	
	
	/**
	 * The instance is created lazily on the first call and reused afterwards.
	 */
	public static TagActivityManager getInstance() {
		if (instance == null) {
			instance = new TagActivityManager();
		}
		return instance;
	}
	
	public static void init () {
		getInstance().registerTagActivityClass(PluginActivity.class);
		getInstance().registerTagActivityClass(PluginNormalThemeActivity.class);
	}
	
	/**
	 * Ignores null and non-`Activity` classes, and classes not declared in the system bundle's
	 * manifest or declared without a theme. Registering the same class again keeps the first info.
	 */
	public void registerTagActivityClass(Class<?> clazz) {
		if (clazz != null) {
			if (Activity.class.isAssignableFrom(clazz)) {
				String className = clazz.getName();
				if (!activityInfos.containsKey(className)) {
					ManifestActivityInfo.SimpleActivityInfo ainfo = ((ApkBundleContextImpl)((FrameworkInstanceImpl)(FrameworkFactory
									.getInstance().getFramework())).getSystemBundle()
									.getBundleContext()).getManifestActivityInfo().getActivities()
									.get(className);
						if (ainfo != null && ainfo.theme > 0) {
							if (!activityInfos.containsKey(className)) {
								activityInfos.put(className, ainfo);
							}
						}
				}
			}
		}
	}
	
	/**
	 * Returns the info that was removed, or null when the class was null, not an `Activity`, or
	 * not registered.
	 */
	public ManifestActivityInfo.SimpleActivityInfo unregisterTagActivityClass(Class<?> clazz) {
		ManifestActivityInfo.SimpleActivityInfo sai = null;
		if (clazz != null) {
			if (Activity.class.isAssignableFrom(clazz)) {
				String className = clazz.getName();
				if (activityInfos.containsKey(className)) {
					sai = activityInfos.remove(className);
				}
			}
		}
		return sai;
	}
	
	/**
	 * Matches the exact fully qualified class name; null or empty input gives false.
	 */
	public boolean isTagActivity(String activityComponentName) {
		if (!TextUtils.isEmpty(activityComponentName)) {
			if (activityInfos.containsKey(activityComponentName)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns null when nothing is registered. With one registered class it returns that class
	 * without checking themes. With several, it returns the first entry in map order whose theme
	 * id equals the plugin's theme or whose translucency matches it. It falls back to the first
	 * key when the plugin has no theme or no entry qualifies.
	 */
	public String getBestMatchActivity(PluginActivityInfo pa) {
		String result = null;
		if (!activityInfos.isEmpty()) {
			result = activityInfos.keySet().iterator().next();
		}
		if (activityInfos.size() != 1) {
			if (pa != null) {
				ManifestActivityInfo.SimpleActivityInfo ainfo = pa.getManifestActivity();
				if (ainfo != null && ainfo.theme > 0) {
					int targetTheme = ainfo.theme;
					// The plugin's theme id is resolved against the plugin APK's resources,
					// because the id belongs to that package; host themes are resolved against
					// `applicationContext`.
					boolean needTranslucent = isTranslucent(pa.bundleContext.getAPKContext().getResources(), targetTheme);
					for(Map.Entry<String, ManifestActivityInfo.SimpleActivityInfo> entry: activityInfos.entrySet()) {
						ManifestActivityInfo.SimpleActivityInfo sai = entry.getValue();
						if (sai == null) {
							continue;
						}
						// Each entry is tested against all three conditions before the loop moves
						// on. For example, if the plugin theme is opaque and the first entry's
						// theme is an opaque host theme, that entry wins even when a later entry
						// has the identical theme id.
						if (targetTheme == sai.theme) {
							Log.e("targetTheme = " + targetTheme + " :" + needTranslucent + " ClassName:" + entry.getKey());
							return entry.getKey();
						} else if (needTranslucent && isTranslucent(applicationContext.getResources(), sai.theme)){
							Log.e("targetTheme = " + targetTheme + " :" + needTranslucent + " ClassName:" + entry.getKey());
							return entry.getKey();
						} else if (!needTranslucent && !isTranslucent(applicationContext.getResources(), sai.theme)){
							Log.e("targetTheme = " + targetTheme + " :" + needTranslucent + " ClassName:" + entry.getKey());
							return entry.getKey();
						}
					}
				}
			}
		}
		// Reached when nothing is registered, there is exactly one entry, the plugin has no theme,
		// or no entry shares the plugin's translucency.
		return result;
	}
	
	/**
	 * Builds a fresh theme from the given resources, so the theme ids must belong to those
	 * resources.
	 */
	private boolean isTranslucent(Resources bundleResource, int targetTheme) {
		Resources.Theme theme = bundleResource.newTheme();
		// `force` set to true lets the style's attribute values replace any already set on the new
		// theme.
		theme.applyStyle(targetTheme, true);
		TypedArray sa = theme
				.obtainStyledAttributes(new int[] {
						android.R.attr.windowIsTranslucent,
						android.R.attr.windowIsFloating});
		boolean translucent = sa.getBoolean(0, false);
		boolean floating = sa.getBoolean(1, false);
		sa.recycle();
		// A floating window (for example a dialog theme) is treated as translucent too.
		return translucent || floating;
	}
}
