/*
 * Manages the plugin bundles and the services they register. Bundles sit in an ordered list and in
 * a map keyed by package name. Registered services sit in a map keyed by reference, with a
 * separate use count per reference, and exported service names are mapped to the bundle that owns
 * them. start must run first: it resets both bundle collections, starts the system bundle so that
 * it sits at index 0, and saves the main thread object and its instrumentation through reflection.
 * After that, loadBundle creates bundles on demand, stopBundle removes a bundle together with its
 * services and exports, and shutdown writes the saved instrumentation back. Only the service map
 * and servicesUseCount are guarded, by locking on the service map; loadBundle is synchronized on
 * this object.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;

import com.netease.androidp.compat.ReflectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.elteria.apkplug.framework.ExportedService;
import org.elteria.apkplug.framework.PropertyInstance;
import org.elteria.apkplug.util.PluginContext;
import org.elteria.apkplug.util.Utils;

/**
 * 管理bundles
 */

class BundleFactory {
	/**
	 * Every access to this map, and to servicesUseCount, happens inside synchronized (services),
	 * so the map also serves as the lock for the service registry.
	 */
	private final HashMap<ServiceReference, ServiceRegistration> services = new HashMap<ServiceReference, ServiceRegistration>();
	/**
	 * A reference has an entry here only while its count is above zero: getService adds one, and
	 * ungetService subtracts one and removes the entry at zero.
	 */
	HashMap<ServiceReference, Integer> servicesUseCount = new HashMap<ServiceReference, Integer>();
	ArrayList<Bundle> bundles = new ArrayList<Bundle>();// 按顺序存储bundle，需要比如生命周期的调用要按顺序完成。
	HashMap<String, Bundle> packageToBundle = new HashMap<String, Bundle>();// 存储包名和bundle关系。
	HashMap<String, String> properties = new HashMap<String, String>();
	HashMap<String, ExportedService> exportedService = new HashMap<String, ExportedService>();
	Object mMainThread = null;//该类中有记录全局信息属性
	Object instrumentation;
	Context context;
	/**
	 * Post-incremented in registerService, so the first service gets ID 1 and the next gets 2.
	 * getServiceReference prefers the highest ID, which is the latest registration.
	 */
	int serviceId = 1;

	public void start(Context context, boolean autoTestMode) {
		this.context = context;
		// isZte17 is true when the manufacturer or model prefix matches and SDK_INT is 17; only
		// then is the input method service captured before any bundle is created.
		if(isZte17()){
			//中兴17版本上预先保存输入法服务
			PluginContext.inputService = context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// Clearing first lets the system bundle created next become element 0, which
		// getSystemBundle relies on.
		bundles.clear();
		packageToBundle.clear();
		// 创建systemBundle
		Bundle systemBundle = new ApkBundleImpl(this, context);
		
		systemBundle.start();
		
		bundles.add(systemBundle);
		packageToBundle.put(systemBundle.getPackageName(), systemBundle);

		TagActivityManager.init();
		
		final ReflectionHelper contextWrapper = new ReflectionHelper(ContextWrapper.class.getName(), "mBase");
		// Reads ContextWrapper.mBase to reach the underlying context implementation, whose
		// mMainThread field holds the main thread object.
		Context mBase = (Context) contextWrapper.get(context);
		ReflectionHelper contextClazz = new ReflectionHelper("android.app.ContextImpl", "mMainThread");
		mMainThread = contextClazz.get(mBase); //记录下全局信息
        // On platforms where the context class has the older name, the first lookup yields null,
        // so the field is read again through that class name.
        if (mMainThread == null) {
            ReflectionHelper applicationContextClazz = new ReflectionHelper("android.app.ApplicationContext", "mMainThread");
            mMainThread = applicationContextClazz.get(mBase); //记录下全局信息
        }
		final ReflectionHelper activityThreadClazz = new ReflectionHelper("android.app.ActivityThread", "mInstrumentation");
		// Saved so that shutdown can write this instrumentation back into the main thread object.
		instrumentation = activityThreadClazz.get(mMainThread);
		if ("com.zutubi.android.junitreport.JUnitReportTestRunner".equals(instrumentation.getClass().getName())
        || "android.test.InstrumentationTestRunner".equals(instrumentation.getClass().getName())
        || "com.netease.qa.recium.YunceTestRunner".equals(instrumentation.getClass().getName())){
        	// 单测工具运行时不做额外处理
        }
	}
	
	/**
	 * Any exception while reading the Build fields leaves the result false.
	 */
	private boolean isZte17() {
		boolean ret = false;
		try{
			if(("ZTE".equalsIgnoreCase(Build.MANUFACTURER) || 
					Build.MODEL.startsWith("ZTE")) && 
					Build.VERSION.SDK_INT == 17){
				ret = true;
			}
		}catch(Exception e){
		}
		return ret;
	}
	
	/**
	 * Starts each name listed in AutoStart before recording it, so bundles are added in list order
	 * after the system bundle.
	 */
	private void loadBundles(PropertyInstance info){
		for (String str : info.AutoStart()) {
			Bundle bundle = new ApkBundleImpl(this, context, str);
			
			bundle.start();
			
			bundles.add(bundle);
			packageToBundle.put(bundle.getPackageName(), bundle);
		}
	}

	Bundle loadBundle(String packageName) {
		// With forceLoad false, an already loaded bundle is returned as is.
		return loadBundle(packageName, false);
	}

	/**
	 * 加载bundle,可以指定是否强制加载。一般启动系统插件的时候可以强制加载
	 */
	synchronized Bundle loadBundle(String packageName, boolean forceLoad) {
		Bundle bundle = packageToBundle.get(packageName);
		if (bundle == null || forceLoad) {
		
			// With forceLoad, the old instance is stopped before a new one is built for the same
			// package name.
			if (bundle != null) {
				bundle.stop();
			}
			bundle = null;
			
			try {
				bundle = new ApkBundleImpl(this, context, packageName);
			} catch (RuntimeException e) {
				// A RuntimeException from the constructor returns null and leaves the list, the
				// map and the exports unchanged.
				return bundle; // 加载插件失败
			}
			// The bundle is recorded and its exports registered before it is started. It is
			// started only when the Bundle-AutoStartup header is exactly "true".
			bundles.add(bundle);
			//解析export-service
			addExportedService(bundle);
			packageToBundle.put(bundle.getPackageName(), bundle);
			//判断是否需要自启动
			if("true".equals(bundle.getHeaders().get("Bundle-AutoStartup"))){
				bundle.start();
			}
		}
		return bundle;
	}

	/****
	 * 关闭框架，恢复原来的Instrumentation并停止所有bundle
	 */
	void shutdown() {
		// The instrumentation is restored first. Then each bundle's activator gets onStop in load
		// order, so the system bundle comes first; every bundle is cast to ApkBundleImpl.
		ReflectionHelper.replaceField("android.app.ActivityThread", "mInstrumentation", mMainThread, instrumentation);
		for (Bundle b : bundles) {
			if (b!= null &&((ApkBundleImpl) b).bundleActivator!=null) {
				((ApkBundleImpl) b).bundleActivator.onStop(b
						.getBundleContext());
			}
		}
		// Only the bundle collections are cleared here; registered services and exports are left
		// in their maps.
		bundles.clear();
		packageToBundle.clear();
	}

	/**
	 * bundle停用要做的事情，入unregister Service
	 */
	void stopBundle(Bundle bundle) {
		// With a null bundle, this step is skipped but the loops below still run and remove
		// services and exports whose owner is null.
		if (bundle != null) {
			packageToBundle.remove(bundle.getPackageName());
			bundles.remove(bundle);
			// Layout cache entries are keyed by the hash code of the bundle's class loader.
			Utils.clearLayoutCache(bundle.getClassLoader().hashCode());
		}
		// 移除该bundle注册的所有服务
		synchronized (services) {
			// Matching keys are collected first and removed afterwards, because removing through
			// keySet iteration would throw ConcurrentModificationException.
			List<ServiceReference> deleteKeys = new ArrayList<ServiceReference>(
					services.size());

			for (ServiceReference key : services.keySet()) {

				if (key.getBundle() == bundle) {
					deleteKeys.add(key);
				}
			}

			for (ServiceReference key : deleteKeys) {
				services.remove(key);
				servicesUseCount.remove(key);
			}
		}
		
		// The exported names are scanned outside the service lock, and only entries whose owner is
		// this exact bundle are removed.
		List<String> deleteServiceKeys = new ArrayList<String>(
				exportedService.size());
		//移除该exportService
		for(String key : exportedService.keySet()){
			ExportedService exportedS = exportedService.get(key);
			if(exportedS.getOwner() == bundle){
				deleteServiceKeys.add(key);
			}
		}
		
		for(String key : deleteServiceKeys){
			exportedService.remove(key);
		}
	}

	int getFrameworkStatus() {
		return 0;
	}

	/**
	 * Returns null before start has added any bundle.
	 */
	Bundle getSystemBundle() {
		return bundles.size() > 0 ? bundles.get(0) : null;
	}

	/**
	 * 注册服务
	 * 
	 */
	ServiceRegistration registerService(Bundle bundle, String[] clazzes,
			Object service, HashMap<String, Object> props) {
		for (String clazz : clazzes) {
			try {
				// Each class is loaded without initialization from the bundle's class loader. If
				// the service does not implement it, a RuntimeException aborts before anything is
				// registered; a class that cannot be found is only printed.
				Class<?> interfaceClass = Class.forName(clazz, false,
						bundle.getClassLoader());
				if (!interfaceClass.isAssignableFrom(service.getClass())) {
					throw new RuntimeException();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// A non-null props map from the caller is the one that gets written to.
		if (props == null) {
			props = new HashMap<String, Object>();
		}
		// Stores the String[] itself, which getServiceReference later reads back and casts.
		props.put("Object-Class", clazzes);
		props.put("Service-ID", serviceId++);

		ServiceRegistrationImpl registration = null;
		synchronized (services) {
			registration = new ServiceRegistrationImpl(this, bundle,
					(Integer) props.get("Service-ID"));
			ServiceReference reference = registration.getReference();
			registration.setServiceImpl(service);
			registration.setProperties(props);

			services.put(reference, registration);
		}
		return registration;
	}

	/**
	 * 按属性的键和值寻找服务引用
	 */
	ServiceReference[] getServiceReferences(String key, String value) {
		ArrayList<ServiceReference> temp = new ArrayList<ServiceReference>();
		// Values are compared with equals, so a non-String value never matches. For example, key
		// "Service-ID" with value "3" matches nothing, because Service-ID holds an Integer. An
		// empty array is returned when nothing matches.
		synchronized (services) {
			for (ServiceReference ref : services.keySet()) {
				// Matches only when the property value equals the given string exactly; no filter
				// syntax is parsed.
				HashMap<String, Object> map = (((ServiceReferenceImpl) ref).registration.properties);
				if (map.containsKey(key)) {
					if (map.get(key).equals(value)) {
						temp.add(ref);
					}
				}

			}
		}

		ServiceReference[] result = new ServiceReference[temp.size()];
		temp.toArray(result);
		return result;
	}
	
	/**
	 * 通过名字寻找ServiceReference
	 * @param name
	 * @return 寻找的ServiceReference, 没有则返回null.
	 */
	ServiceReference getServiceReference(String name){
		// Among the references whose Object-Class contains the name, the one with the highest
		// Service-ID wins. For example, with IDs 2 and 5 the result is 5. If an ID is missing, the
		// earlier candidate in HashMap iteration order is kept.
		ServiceReference result = null;	
		if(name == null)
			return null;	

		synchronized(services) {					
		    Iterator<ServiceReference> iter = services.keySet().iterator();
			while(iter.hasNext()) {
				ServiceReference ref = iter.next();	
		    	String[]  s = (String[])ref.getProperty("Object-Class");
		    	if(s != null) {
		    		for(int i = 0; i < s.length; i++) {
		    			if(name.equals(s[i]) == true) {
		    				if(result == null) {
		    					result = ref;
		    				}else {
		    					Integer id0 = (Integer)result.getProperty("Service-ID");
		    					Integer id1 = (Integer)ref.getProperty("Service-ID");
		    					if(id1 != null	&& id0 != null&& id1.intValue() > id0.intValue()) {
		    						result = ref;
		    					}
		    				}
		    			}
		    		}
		    	}
		    }
		}
		return result;		
	}

	/**
	 * 获取服务
	 */
	Object getService(ServiceReference serviceReference) {
		synchronized (services) {
			Object service = null;
			ServiceRegistration registration = services.get(serviceReference);
			// An unknown reference returns null and is not counted.
			if (registration != null) {
				Integer i = servicesUseCount.get(serviceReference);
				if (i == null) {
					i = 0;
				}

				i = i + 1;
				servicesUseCount.put(serviceReference, i);
				service = ((ServiceRegistrationImpl) registration).serviceImpl;
			}
			return service;
		}
	}

	/**
	 * 释放服务，调用次数减一，减到0时移除计数。
	 */
	boolean ungetService(ServiceReference serviceReference) {
		synchronized (services) {
			boolean result = false;
			Integer i = servicesUseCount.get(serviceReference);
			// For example, a count of 2 becomes 1 and is kept, while a count of 1 removes the
			// entry. The method returns false only when no count existed.
			if (i != null) {
				i = i - 1;
				if (i.intValue() > 0) {
					servicesUseCount.put(serviceReference, i.intValue());

				} else {
					servicesUseCount.remove(serviceReference);
				}
				result = true;
			}

			return result;
		}
	}

	Bundle[] getBundles() {
		// A snapshot array in load order, taken without any lock.
		Bundle[] result = new Bundle[bundles.size()];
		bundles.toArray(result);
		return result;
	}

	ServiceReference[] getRegisteredServices() {
		synchronized (services) {
			Set<ServiceReference> references = services.keySet();
			ServiceReference[] result = new ServiceReference[references.size()];
			references.toArray(result);
			return result;
		}
	}

	ServiceReference[] getServicesInUse() {
		synchronized (services) {
			// Only references with a positive use count appear here.
			Set<ServiceReference> references = servicesUseCount.keySet();
			ServiceReference[] result = new ServiceReference[references.size()];
			references.toArray(result);
			return result;
		}
	}

	String getProperty(String key) {
		return properties.get(key);
	}

	void setProperties(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * 通过包名寻找Bundle
	 * 
	 * @param packageName
	 * @return
	 */
	Bundle findBundleByPackageName(String packageName) {
		return packageToBundle.get(packageName);
	}
	
	/**
	 * 解析bundle头中的Export-Service，登记导出的service。
	 * @param bundle
	 */
	void addExportedService(Bundle bundle){
		String exportedServiceStr = bundle.getHeaders().get("Export-Service");
		if(!TextUtils.isEmpty(exportedServiceStr)){
			// Names are split on commas and each is trimmed, so "a, b" registers "b". A later
			// bundle that exports the same name replaces the earlier entry.
			String[] names = exportedServiceStr.trim().split(",");
			for(String service : names){
				ExportedServiceImpl exported = new ExportedServiceImpl(service.trim(),bundle);
				exportedService.put(service.trim(),exported);
			}
		}
		
	}
	
	/**
	 * 卸载ExportedService
	 * @param bundle
	 */
	void removeExportedService(Bundle bundle){
		// Entries are removed by name alone, without checking the owner as stopBundle does.
		String exportedServiceStr = bundle.getHeaders().get("Export-Service");
		if(!TextUtils.isEmpty(exportedServiceStr)){
			String[] names = exportedServiceStr.trim().split(",");
			for(String service : names){
				exportedService.remove(service.trim());
			}
		}
	}
}
