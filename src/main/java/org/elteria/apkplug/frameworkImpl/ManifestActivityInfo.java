/*
 * Builds a lookup from full activity class name to launch mode and theme, taken from a
 * PackageInfo's activities; a null PackageInfo or activities array leaves the map empty.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.util.HashMap;

public class ManifestActivityInfo {
	HashMap<String, SimpleActivityInfo> activities = new HashMap<String, SimpleActivityInfo>();
	/**
	 * PackageInfo包含了很多包的信息 其中PackageInfo.activities[]数组中的一个对象对应一个activity
	 */
	public ManifestActivityInfo(PackageInfo packageInfo){
		//包含activity信息 遍历
		if(packageInfo != null && packageInfo.activities != null )
			for (ActivityInfo activityInfo : packageInfo.activities) {
				SimpleActivityInfo temp = new SimpleActivityInfo();                             
				//当activity的class名字是以.开头时，需要加上packageName；
				if(activityInfo.name.startsWith(".")) {
					temp.activityName = activityInfo.packageName + activityInfo.name;
				}else {
					temp.activityName = activityInfo.name;
				}
				temp.launchMode = activityInfo.launchMode;
				// A theme resource of 0 means none and is stored as -1, the same as the field
				// default.
				temp.theme = activityInfo.getThemeResource() != 0 ? activityInfo.getThemeResource() : -1;
				activities.put(temp.activityName, temp);
			}
	}
	// 包含activity的主题类型 有这个activity类的名字
	public class SimpleActivityInfo{
		String activityName; //包括包名及完整类名
		int launchMode;
		int theme = -1;
	}
	public HashMap<String, SimpleActivityInfo> getActivities() {
		return activities;
	}
}
