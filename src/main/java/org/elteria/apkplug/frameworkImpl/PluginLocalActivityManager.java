/*
 * A LocalActivityManager for plugin ActivityGroups. Each child started with an explicit component
 * outside the parent's package is recorded under this manager's bundle. It is then redirected to
 * PluginActivity with a category naming the bundle package and class, before the platform manager
 * launches it.
 */
package org.elteria.apkplug.frameworkImpl;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import org.osgi.framework.Bundle;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.framework.PluginActivity;
import org.elteria.apkplug.util.Utils;

public class PluginLocalActivityManager extends LocalActivityManager{
	Activity parent;
	Bundle bundle;
	public PluginLocalActivityManager(Activity activity,
			Bundle bundle) {
		super(activity,  true);
		this.parent = activity;
		// The bundle, not the component's package, decides which plugin context the child gets.
		this.bundle = bundle;
	}
	@Override
	public Window startActivity(String id, Intent intent) {
		if(intent.getComponent()!=null){
			String componentPackageName = intent.getComponent().getPackageName();
			// A component outside the parent's package is registered under this manager's bundle,
			// not its own package, and then pointed at PluginActivity with the category that names it.
			if(componentPackageName.equals(parent.getPackageName())==false){
				FrameworkInstanceImpl f = (FrameworkInstanceImpl)FrameworkFactory.getInstance().getFramework();
				Context hostContext = f.bundlesManager.context;
				ApkBundleImpl systemBundle =(ApkBundleImpl) f.getSystemBundle();
				SystemBundleActivator bundleActivator = (SystemBundleActivator) systemBundle.bundleActivator;
				// Unlike the instrumentation paths, this records the info even for SINGLE_TOP
				// intents.
				bundleActivator.startActivityServiceImpl.addPluginActivityInfo(new PluginActivityInfo(bundle.getBundleContext(), bundle.getPackageName(),intent.getComponent().getClassName()));
				intent.addCategory(Utils.makeCategory(bundle.getPackageName(), intent.getComponent().getClassName()));
				intent.setClassName(hostContext, PluginActivity.class.getName());
			}
		}
		return super.startActivity(id, intent);
	}
}
