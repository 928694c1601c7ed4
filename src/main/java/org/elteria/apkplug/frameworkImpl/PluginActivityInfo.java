/*
 * Holds the bundle context, package name and class name of one plugin activity.
 * getManifestActivity looks up that class name in the bundle's manifest data to get its theme and
 * launch mode.
 */
package org.elteria.apkplug.frameworkImpl;

import org.osgi.framework.BundleContext;

/**
 * 包含插件的activity的信息
 * 插件bundleContext 上下文
 * 可以多重跳转 中间包含了跳转用的全路径
 * A> B >
 *
 */
public class PluginActivityInfo {
	BundleContext bundleContext;
	String activityName;
	String packageName;
	public static final char REDIRECT_FLAG = '>';
	public BundleContext getBundleContext(){
		return bundleContext;
	}
	
	public String getActivityName(){
		return activityName;
	}
	public String getPackageName() {
		return packageName;
	}
	public PluginActivityInfo(BundleContext aContext, String packageName,String activityName){
	
		bundleContext = aContext;
		this.activityName = activityName;
		this.packageName =packageName;
	}
	
	/**
	 * Leaves all three fields null.
	 */
	PluginActivityInfo(){}
	
	/**
	 * 这个activity所在的插件的activity中的activity信息(这里不包含宿主的 包含这个插件的所有activity)
	 * 1. 主题
	 * 2. 启动方式
	 */
	public ManifestActivityInfo.SimpleActivityInfo getManifestActivity() {
		// Only an ApkBundleContextImpl carries manifest data. Any other context, missing data or
		// an unlisted class name returns null.
		if(ApkBundleContextImpl.class.isAssignableFrom(bundleContext.getClass())){
			ApkBundleContextImpl bci = (ApkBundleContextImpl)bundleContext;
			if(bci.manifestActivityInfo != null) {
				return bci.manifestActivityInfo.activities.get(activityName);
			}
		}
		//未找到时返回null
		return null;
	}
}
