/*
 * Lets activities from plugin bundles run inside placeholder ("tag") activities that the host
 * declares. When plugin code starts one of its own activities, execStartActivity records a
 * PluginActivityInfo in the system bundle's StartActivityServiceImpl. It also adds a category
 * naming the plugin package and class, points the intent at a tag activity, and forwards the call
 * by reflection to the wrapped Instrumentation. When the system creates the tag activity,
 * newActivity reads the category back and loads the real class from the bundle's class loader.
 * callActivityOnCreate then uses up the recorded info and switches the activity's context,
 * resources, inflater and theme to the plugin's.
 */
package org.elteria.apkplug.frameworkImpl;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.view.LayoutInflater;

import com.netease.androidp.compat.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.service.BundleManagerService;
import org.elteria.apkplug.util.PluginContext;
import org.elteria.apkplug.util.Utils;

/**
 * as proxy of Instrumentation
 * used as the original Instrumentation proxy it's purpose is to :
 * Create activity by APkClassLoader, and instrument the Activity's bundle's class loader
 *
 */
public class PluginInstrumentation extends Instrumentation {
	/**
	 * Static, so every instance, and StartActivityServiceImpl through its static reference, shares
	 * one stack. Activities are added on create and removed on destroy or on a finishing pause,
	 * and dealIntentFlag consults it before each plugin launch.
	 */
	static PluginActivityStack activityStack = new PluginActivityStack(); 
	/**
	 * The wrapped Instrumentation that does the real lifecycle and launch work.
	 */
	Instrumentation originalInstrumentation;

	public PluginInstrumentation(Bundle bundle, Instrumentation mInstrumentation) {
		// The bundle argument is not stored. A null Instrumentation is replaced by a fresh default
		// one, so delegation never goes through null.
		originalInstrumentation = (mInstrumentation == null)?new Instrumentation():mInstrumentation;
		
	}
	
	@Override
	public void callActivityOnDestroy(Activity activity) {
		originalInstrumentation.callActivityOnDestroy(activity);
		// Removal comes after delegation, so the activity is still on the stack while its
		// onDestroy runs.
		activityStack.removeActivity(activity);
	}
	
	@Override
	public void callActivityOnPause(Activity activity) {
		originalInstrumentation.callActivityOnPause(activity);
		// A finishing activity leaves the stack at pause, before onDestroy, which calls
		// removeActivity again.
		if(activity.isFinishing()==true){
			activityStack.removeActivity(activity);
		}
	}
	
	@Override
	public void callActivityOnSaveInstanceState(Activity activity,
			android.os.Bundle outState) {
		super.callActivityOnSaveInstanceState(activity, outState);
	}

	@Override
	public void callActivityOnCreate(Activity activity, android.os.Bundle bundle) {
		// Removing the entry uses up what was recorded at launch under the real class name. A
		// later create of the same class with no new record finds null and is handled as a host
		// activity.
		PluginActivityInfo pluginInfo = ((SystemBundleActivator)((ApkBundleImpl)((FrameworkInstanceImpl) FrameworkFactory
				.getInstance().getFramework()).getSystemBundle()).bundleActivator)
				.startActivityServiceImpl
				.removePluginActivityInfo(activity.getClass().getName());
		if(pluginInfo!=null){
			Context pluginContext = pluginInfo.getBundleContext().getAPKContext();
			
			try {
				// The extras are read straight from mExtras so that the plugin class loader is set
				// before the activity unmarshals plugin Parcelable types. Any failure here is
				// ignored and leaves the extras as they were.
				android.os.Bundle extras = (android.os.Bundle)new ReflectionHelper("android.content.Intent", "mExtras").get(activity.getIntent());
				if(extras!=null){
					extras.setClassLoader(pluginContext.getClassLoader());
				}
			} catch (Exception e) {
			}
			if(bundle!=null){
				bundle.setClassLoader(pluginContext.getClassLoader());
			}
			
			// Replacing mBase in both ContextWrapper and ContextThemeWrapper makes every context
			// call of the activity go through the plugin context. mResources is pointed at the
			// plugin resources.
			ReflectionHelper.replaceField(ContextWrapper.class.getName(), "mBase", activity, pluginContext);
			ReflectionHelper.replaceField("android.view.ContextThemeWrapper", "mBase", activity, pluginContext);
			ReflectionHelper.replaceField("android.view.ContextThemeWrapper", "mResources", activity, pluginContext.getResources());
			// Clearing mInflater makes LayoutInflater.from build a new inflater on the replaced
			// context. It is then placed into the window so that inflating content views resolves
			// plugin layouts.
			ReflectionHelper.replaceField("android.view.ContextThemeWrapper", "mInflater", activity,null);
			LayoutInflater inflate = LayoutInflater.from(activity); 
			ReflectionHelper.replaceField("com.android.internal.policy.impl.PhoneWindow", "mLayoutInflater", activity.getWindow(),inflate);
			// ------------ Set Themes start ------------ 
			boolean setActivityTheme = false;
			ManifestActivityInfo.SimpleActivityInfo simpInfo = pluginInfo.getManifestActivity();
			if(simpInfo!=null){
				// A manifest theme id above 0 is applied only when the plugin context is a
				// PluginContext. mTheme is cleared first so that setTheme rebuilds the theme from
				// the plugin resources. Otherwise the plugin context's own theme object is
				// installed directly.
				if(simpInfo.theme>0 && pluginInfo!=null && PluginContext.class.isAssignableFrom( pluginContext.getClass())){
					ReflectionHelper.replaceField("android.view.ContextThemeWrapper", "mTheme", activity,null);
					activity.setTheme(simpInfo.theme);
					setActivityTheme = true;
				}
			}
			if(setActivityTheme==false){
				ReflectionHelper.replaceField("android.view.ContextThemeWrapper", "mTheme", activity,pluginContext.getTheme());
			}
			// ------------ Set Themes end ------------ 
			
			if(ActivityGroup.class.isAssignableFrom(activity.getClass())){
				//Enable Activity Group for plugin activities
				PluginLocalActivityManager plm = new PluginLocalActivityManager(activity, pluginInfo.getBundleContext().getBundle());
				// ActivityGroup children then start through PluginLocalActivityManager, so their
				// intents are also redirected into this bundle.
				ReflectionHelper.replaceField("android.app.ActivityGroup", "mLocalActivityManager", activity, plm);
			}
			// Delegation comes after the rewiring, so onCreate already sees the plugin context,
			// resources and theme.
			originalInstrumentation.callActivityOnCreate(activity, bundle);
		}else{
			originalInstrumentation.callActivityOnCreate(activity, bundle);
		}
		// Host and plugin activities are both pushed.
		activityStack.addActivity(activity);
	}

	
	/**
	 * Instantiates the activity, loading it from the plugin's class loader
	 * when the requested class is a tag activity standing in for a plugin activity.
	 */
	@Override
	public final Activity newActivity(ClassLoader cl, String className,
			Intent paramIntent) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		FrameworkInstanceImpl f = (FrameworkInstanceImpl)FrameworkFactory.getInstance().getFramework();
		ApkBundleImpl systemBundle = (ApkBundleImpl)f.getSystemBundle();
		SystemBundleActivator bundleActivator = (SystemBundleActivator) systemBundle.bundleActivator;
		PluginActivityInfo pluginInfo = null;
		String dstClassName = null;
		String dstPackageName = null;
		// resolve the plugin target from the intent's category
		String[] target = Utils.resolvePluginCategory(paramIntent);
		if (target != null) {
			dstPackageName = target[0];
			dstClassName = target[1];
		}

		// First path: a tag activity whose target already has recorded info is loaded by that
		// bundle's class loader under the real activity name.
		if (TagActivityManager.getInstance().isTagActivity(className)) {
			pluginInfo = bundleActivator.startActivityServiceImpl
					.getPluginActivityInfo(dstClassName);
			if (pluginInfo != null) {
				cl = pluginInfo.getBundleContext().getBundle()
						.getClassLoader();
				className = pluginInfo.getActivityName();
			}
		}

		// Second path: a tag activity with no recorded info, such as a SINGLE_TOP launch that the
		// start paths do not record. The target bundle is loaded and started here.
		if (TagActivityManager.getInstance().isTagActivity(className)
				&& pluginInfo == null) {
			// 启动插件
			if (dstPackageName != null && dstClassName != null) {
				BundleContext systemContext = FrameworkFactory.getInstance()
						.getFramework().getSystemBundleContext();
				ServiceReference serviceRefer = systemContext
						.getServiceReference(BundleManagerService.class
								.getName());
				BundleManagerService manager = (BundleManagerService) systemContext
						.getService(serviceRefer);
				// wait up to 10 seconds for the framework to finish booting
				int waitFrameWork = 0;
				// Checks at one-second intervals, at most 10 times (about 10 seconds), for the
				// bundle manager to report that booting is complete. An interrupt stops the wait
				// early, and loading goes ahead either way.
				while (waitFrameWork < 10)
				{
					if(!manager.isBootCompleted()){
						try
						{
							Thread.sleep(1000);
							waitFrameWork = waitFrameWork + 1;
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
							break;
						}
					}else{
						break;
					}
				}
				try {
					Bundle bundle = systemContext.loadBundle(dstPackageName);
					if (bundle != null) {
						// The bundle is started unless its state is already 16.
						if (bundle.getState() != 16)
							bundle.start();
					}
					if (bundle != null) {
						activityStack.dealIntentFlag(bundle.getBundleContext(),paramIntent);
						PackageInfo packageInfo = bundle.getPackageInfo();
						// With SINGLE_TOP nothing is recorded, so callActivityOnCreate finds no
						// info and skips the rewiring for this instance.
						if((paramIntent.getFlags()&Intent.FLAG_ACTIVITY_SINGLE_TOP)!=Intent.FLAG_ACTIVITY_SINGLE_TOP){
							bundleActivator.startActivityServiceImpl
							.addPluginActivityInfo(
									new PluginActivityInfo(bundle
											.getBundleContext(),
											packageInfo.packageName,
											dstClassName));
						}
						return originalInstrumentation.newActivity(
								bundle.getClassLoader(), dstClassName,
								paramIntent);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

		// cl and className are either unchanged or the values swapped in by the first path. On any
		// failure the recorded info is dropped so a stale entry is not left behind. Checked
		// exceptions are rethrown, and other exceptions return null.
		Activity oa = null;
		try {
			oa = originalInstrumentation.newActivity(cl, className, paramIntent);
		} catch (ClassNotFoundException e) {
			// 异常释放资源
			bundleActivator.startActivityServiceImpl.removePluginActivityInfo(
					dstClassName);
			throw e;
		} catch (IllegalAccessException e) {
			// 异常释放资源
			bundleActivator.startActivityServiceImpl.removePluginActivityInfo(
					dstClassName);
			throw e;
		} catch (InstantiationException e) {
			// 异常释放资源
			bundleActivator.startActivityServiceImpl.removePluginActivityInfo(
					dstClassName);
			throw e;
		} catch (Exception e) {
			// 异常释放资源
			bundleActivator.startActivityServiceImpl.removePluginActivityInfo(
					dstClassName);
			return null;
		}
		return oa;
	}

	/**
	 * Rewrites explicit starts that come from code loaded by an APkClassLoader, target the host
	 * package, and do not already name a tag activity. It records the plugin activity, adds the
	 * category and retargets the intent to the best-matching tag activity. It then calls the
	 * platform's six-argument execStartActivity on the wrapped instance.
	 */
	public final ActivityResult execStartActivity(
            Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode) {
        
        FrameworkInstanceImpl f = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
		Context hostContext = f.bundlesManager.context;
		// Implicit intents and components in other packages pass through unchanged.
		if (intent.getComponent() != null) {
			String componentPackageName = intent.getComponent().getPackageName();
			if (hostContext.getPackageName().equals(componentPackageName)) {
			// The caller's class loader identifies the calling plugin. Its plugin package name
			// selects the bundle under which the info is recorded.
			ClassLoader cl = who.getClassLoader();
			if(cl instanceof APkClassLoader ) {
				if(TagActivityManager.getInstance().isTagActivity(intent.getComponent().getClassName())==false){
					ApkBundleImpl systemBundle =(ApkBundleImpl) f.getSystemBundle();
					SystemBundleActivator bundleActivator = (SystemBundleActivator) systemBundle.bundleActivator;
	
					APkClassLoader tcl = (APkClassLoader)cl;
					// startActivity
					Bundle bundle = systemBundle.getBundleContext().loadBundle(tcl.getPluginPackageName());
					activityStack.dealIntentFlag(bundle.getBundleContext(),intent);
					
					PluginActivityInfo plugInfo =
					new PluginActivityInfo(bundle.getBundleContext(), tcl
							.pluginPackageName, intent
							.getComponent().getClassName());
					if((intent.getFlags()&Intent.FLAG_ACTIVITY_SINGLE_TOP)!=Intent.FLAG_ACTIVITY_SINGLE_TOP){
						bundleActivator.startActivityServiceImpl
						.addPluginActivityInfo(plugInfo);
					}
					// The category carries the package and class for newActivity to recover. The
					// intent is then pointed at the tag activity chosen for this info.
					intent.addCategory(Utils.makeCategory(plugInfo.packageName,
							intent.getComponent().getClassName()));
					intent.setClassName(hostContext,
							TagActivityManager.getInstance()
							.getBestMatchActivity(plugInfo));
                
			}
		}}
		}
        try {
            // The method is looked up by exact signature and invoked reflectively. An
            // InvocationTargetException becomes ActivityNotFoundException, and other failures are
            // printed and return null.
            Class classArray[] = { android.content.Context.class , android.os.IBinder.class , android.os.IBinder.class, android.app.Activity.class, android.content.Intent.class , Integer.TYPE };
			return (ActivityResult) ReflectionHelper.invokeMethod(ReflectionHelper.getMethod(getClass().getClassLoader().loadClass("android.app.Instrumentation"), "execStartActivity", classArray), originalInstrumentation, new Object[]{who, contextThread, token, target , intent, requestCode});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
		} catch (InvocationTargetException e) {
			throw new ActivityNotFoundException();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	
	/**
	 * Does the same rewriting as the six-argument overload, then forwards options to the
	 * seven-argument platform method.
	 */
	@Override
	public final ActivityResult execStartActivity(
			Context who, IBinder contextThread, IBinder token,Activity target,
			Intent intent, int requestCode, android.os.Bundle options){
		FrameworkInstanceImpl f = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
		Context hostContext = f.bundlesManager.context;
		if (intent.getComponent() != null) {
			String componentPackageName = intent.getComponent().getPackageName();
			if (hostContext.getPackageName().equals(componentPackageName)) {
				ClassLoader cl = who.getClassLoader();
				if(cl instanceof APkClassLoader ) {
					if(TagActivityManager.getInstance().isTagActivity(intent.getComponent().getClassName())==false){
						ApkBundleImpl systemBundle =(ApkBundleImpl) f.getSystemBundle();
						SystemBundleActivator bundleActivator = (SystemBundleActivator) systemBundle.bundleActivator;
		
						APkClassLoader tcl = (APkClassLoader)cl;
						// startActivity
						Bundle bundle = systemBundle.getBundleContext().loadBundle(tcl.getPluginPackageName());
						activityStack.dealIntentFlag(bundle.getBundleContext(),intent);
						
						PluginActivityInfo plugInfo = new PluginActivityInfo(bundle.getBundleContext(), tcl.getPluginPackageName(), intent.getComponent().getClassName());
						if((intent.getFlags()&Intent.FLAG_ACTIVITY_SINGLE_TOP)!=Intent.FLAG_ACTIVITY_SINGLE_TOP){
							bundleActivator.startActivityServiceImpl.addPluginActivityInfo(plugInfo);
						}
						intent.addCategory( Utils.makeCategory(plugInfo.packageName, intent.getComponent().getClassName()));
						String bestActivity = TagActivityManager.getInstance().getBestMatchActivity(plugInfo);
						intent.setClassName(hostContext,bestActivity);
						
					}
				}}
		}
		try {
			Class classArray[] = { android.content.Context.class , android.os.IBinder.class , android.os.IBinder.class, android.app.Activity.class, android.content.Intent.class , Integer.TYPE, android.os.Bundle.class};
			return (ActivityResult) ReflectionHelper.invokeMethod(ReflectionHelper.getMethod(getClass().getClassLoader().loadClass("android.app.Instrumentation"), "execStartActivity", classArray), originalInstrumentation, new Object[] { who,contextThread, token,target, intent, requestCode,options });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			throw new ActivityNotFoundException();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
