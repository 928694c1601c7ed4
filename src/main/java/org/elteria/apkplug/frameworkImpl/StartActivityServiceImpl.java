/*
 * Starts activities of the host or of a plugin bundle. On first use it finds the host's
 * ActivityThread by reflection and, outside auto-test mode, installs a PluginInstrumentation if
 * one is not already there. For plugin packages it records a PluginActivityInfo and retargets the
 * intent to a tag activity. The instrumentation looks that info up in newActivity and uses it up
 * in callActivityOnCreate.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.androidp.compat.ReflectionHelper;

import java.util.HashMap;

import org.osgi.framework.Bundle;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.service.StartActivityService;
import org.elteria.apkplug.util.Utils;

/**
 * 提供启动插件入口
 * 
 */
public class StartActivityServiceImpl implements StartActivityService {
	Object mMainThread;
	/**
	 * Keyed by class name only, so two pending launches of the same class share one entry and the
	 * later one overwrites the earlier.
	 */
	HashMap<String,PluginActivityInfo> mActivities=new HashMap<String,PluginActivityInfo>();
	/**
	 * Add to start plugin list
	 * 
	 * @param pluginActivityInfo
	 */
	void addPluginActivityInfo(PluginActivityInfo pluginActivityInfo) {
		mActivities.put(pluginActivityInfo.getActivityName(), pluginActivityInfo);
	}

	public PluginActivityInfo getPluginActivityInfo(String activityName) {
		return mActivities.get(activityName);
	}
	PluginActivityInfo removePluginActivityInfo(String activityName) {
		return mActivities.remove(activityName);
	}
	public void StartActivity(String packageName, Intent startIntent) {
		//find the Bundle according to package name
		FrameworkInstanceImpl f = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
		Context hostContext = f.bundlesManager.context;
		if(mMainThread==null){
			// The main thread is reached through the host's base context, trying the field on
			// ContextImpl first and then on ApplicationContext. Once found it is cached, so these
			// lookups run only until they succeed.
			Context baseContext = (Context)new ReflectionHelper(ContextWrapper.class.getName(), "mBase").get(hostContext);
			mMainThread = new ReflectionHelper("android.app.ContextImpl","mMainThread").get(baseContext);
			if(mMainThread == null){
				mMainThread = new ReflectionHelper("android.app.ApplicationContext","mMainThread").get(baseContext);
			}
		}
		//instrument Activity start instrumentation
		if(f.isAutoTestMode()==false){
			if(mMainThread!=null){
				// The instanceof check means repeated calls install only one
				// PluginInstrumentation. Passing null makes a default Instrumentation its
				// delegate.
				if((new ReflectionHelper("android.app.ActivityThread","mInstrumentation").get(mMainThread) instanceof PluginInstrumentation )==false){
					ReflectionHelper.replaceField("android.app.ActivityThread", "mInstrumentation", mMainThread, new PluginInstrumentation(f.getSystemBundle(), null));
				}
			}
		}
		
		// An empty or host package name starts the intent unchanged. NEW_TASK is added because the
		// start is made from the host context rather than from an activity.
		if(TextUtils.isEmpty(packageName)==true || hostContext.getPackageName().equals(packageName)){
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			hostContext.startActivity(startIntent);
		}else{
			// An unknown package or an intent without a component is still started, unchanged
			// apart from NEW_TASK.
			Bundle bundle = f.bundlesManager.findBundleByPackageName(packageName);
			if(bundle!=null){
				//rebuild the launch
				if(startIntent.getComponent()!=null){
					PluginInstrumentation.activityStack.dealIntentFlag(bundle.getBundleContext(),startIntent);
					PluginActivityInfo plugInfo = new PluginActivityInfo(bundle.getBundleContext(), packageName,startIntent.getComponent().getClassName());
					// SINGLE_TOP launches are not recorded, which matches the instrumentation's
					// start paths.
					if((startIntent.getFlags()&Intent.FLAG_ACTIVITY_SINGLE_TOP)!=Intent.FLAG_ACTIVITY_SINGLE_TOP){
						addPluginActivityInfo(plugInfo);
					}
					startIntent.addCategory( Utils.makeCategory(packageName, startIntent.getComponent().getClassName()));
					String bestActivity = TagActivityManager.getInstance().getBestMatchActivity(plugInfo);
					startIntent.setClassName(hostContext.getPackageName(),bestActivity);
				}
			}
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			hostContext.startActivity(startIntent);
		}
	}
}
