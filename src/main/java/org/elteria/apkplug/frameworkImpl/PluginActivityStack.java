/*
 * Tracks plugin activities in launch order as weak references, with the top at the end of the
 * list. dealIntentFlag sets or clears an Intent's SINGLE_TOP and CLEAR_TOP flags using the
 * target's manifest launch mode and this history. When clearing, clearTop finishes the activities
 * above the target.
 */
package org.elteria.apkplug.frameworkImpl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

class PluginActivityStack{
	/**
	 * activity需要用弱引用，防止泄露。
	 */
	List<WeakReference<Activity>> historyStack= new ArrayList<WeakReference<Activity>>();
	
	void addActivity(Activity activity) {
		historyStack.add(new WeakReference<Activity>(activity));
	}
	void removeActivity(Activity activity) {
		// Searches from the top and removes only the first entry that matches or is null, then
		// stops.
		for(int i = historyStack.size()-1; i>=0; i--) {
			WeakReference<Activity> temp = historyStack.get(i);	
			//Here the remove the empty element  of activity stack's
			if(temp == null || temp.get() == activity) {
				historyStack.remove(i);
				break;
			}
		}
	}
	
	void clearTop(String className) {
		// For example, stack [A, B, C] with className A finishes C, then B, and leaves [A].
		// Cleared references found on the way are dropped, and the first live instance of the
		// class stops the walk.
		if(containsActivity(className) == true) {				
			for(int i = historyStack.size() -1; i >= 0; i--) {
				WeakReference<Activity> temp = historyStack.get(i);	
				if(temp == null || temp.get() == null) {
					historyStack.remove(i);
					continue;
				}
				//It has find the specail activity. 	
				if(!temp.get().getClass().getCanonicalName().equals(className)) {
					//No affect all of the activities.
					Activity activity = temp.get();
					activity.finish();
					// Entries above index i are already gone, so this removes entry i and the loop
					// can keep counting down.
					removeActivity(activity);
				}else {
					if(temp.get().getClass().getCanonicalName().equals(className)) {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Cleared references are skipped, and classes are compared by canonical name.
	 */
	boolean containsActivity(String className) {
		boolean ret = false;
		for(int i = historyStack.size() -1; i >= 0; i--) {
			WeakReference<Activity> temp = historyStack.get(i);
			//If find the activity, it will exit and return the result. 	
			if(temp == null || temp.get() == null) {
				continue;
			}
			if(temp.get().getClass().getCanonicalName().equals(className)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * 处理taskid， singeleTask singleTop 等等
	 * 处理注册在bundleContext中指定的singleTask
	 */
	void dealIntentFlag(BundleContext bundleContext, Intent intent) {
		// Expects the intent to have a component, whose class name is used for the manifest lookup
		// and the stack checks.
		if(bundleContext != null) { 
			if(ApkBundleContextImpl.class.isAssignableFrom(bundleContext.getClass()) && ((ApkBundleContextImpl) bundleContext).manifestActivityInfo != null){
				ManifestActivityInfo.SimpleActivityInfo ms = ((ApkBundleContextImpl) bundleContext).manifestActivityInfo.activities.get(intent.getComponent().getClassName());
				//singleTop：加SINGLE_TOP标记
				if(ms != null && ms.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) { 
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else if(ms != null && ms.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK){
					// singleTask：加SINGLE_TOP和CLEAR_TOP标记
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			}
		}
	
		
		//CLEAR_TOP与SINGLE_TOP同时存在：栈中已有要启动的Activity时清除它以上的所有Activity，
		//否则移除这两个标记
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP && 
		   (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP)== Intent.FLAG_ACTIVITY_SINGLE_TOP) {
			
			// For example, with stack [A, B], launching A finishes B. Launching C drops both
			// flags, so a new C starts normally.
			if(containsActivity(intent.getComponent().getClassName()) == true) {				
				clearTop(intent.getComponent().getClassName());
			}else {
				//CLEAR_TOP when the activity  is no  contain in  the activity stack
				intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		//任务栈中已经包含的activity。 移除已有的才能生成新的
		} else if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP)== Intent.FLAG_ACTIVITY_CLEAR_TOP) {
			// With CLEAR_TOP alone, the flag is kept even when the class is not in the stack, and
			// clearTop then does nothing.
			clearTop(intent.getComponent().getClassName());
		//栈顶已是要启动的activity时保留SINGLE_TOP标记，否则移除
		} else if((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP)== Intent.FLAG_ACTIVITY_SINGLE_TOP) {
			// SINGLE_TOP is kept only when the top entry is still live and of the same class. An
			// empty stack or a cleared top entry drops it.
			boolean clearFlag = true;
			if(historyStack.size() >0) {
				WeakReference<Activity> temp = historyStack.get(historyStack.size() -1);
				if(temp.get() != null && temp.get().getClass().getCanonicalName().equals(intent.getComponent().getClassName())) {
					clearFlag = false;
				}
			}
			if(clearFlag == true) {
				intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_SINGLE_TOP);	
			}
		}
	}
}
