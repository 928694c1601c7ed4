/*
 * Models one bundle: either the host app itself as the system bundle, or a plugin APK installed in
 * the app's private "bundles" directory. The plugin constructor needs both <name>.apk and a
 * <name>/ directory. It copies plugin.properties from that directory into headers, builds an
 * APkClassLoader, and, when the archive parses, wraps the host context in a PluginContext and
 * creates the bundle context. Most getters and start() read headers. start() creates and runs the
 * Bundle-Activator through the bundle's class loader and moves state from 32 to 16. stop() calls
 * onStop, asks the factory to stop the bundle, and sets 32 again.
 */
package org.elteria.apkplug.frameworkImpl;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.security.cert.X509Certificate;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.elteria.apkplug.util.PluginContext;
import org.elteria.apkplug.util.Utils;

public class ApkBundleImpl implements Bundle {


    Context context;
    public Application application;
    BundleFactory bm;
    /**
     * Read from Bundle-ShareRes and passed to PluginContext; it has no other use here.
     */
    boolean ifShareRes = false;


    PackageInfo pinfo;
    /**
     * Only 32 (stopped) and 16 (started) are written in this class; a bundle stays at 32 if start
     * fails.
     */
    int state = 32;
    long bundleSize ;

    /**
     * Stays null for a plugin whose archive could not be parsed, because it is created only when
     * pinfo is non-null.
     */
    ApkBundleContextImpl apkBundleContext;


    /**
     * Returned as the live map by getHeaders, so changes made by callers are seen by start() and
     * the header-based getters.
     */
    HashMap<String, String> headers = new HashMap<String, String>();
    int versionCode;
    String versionName;
    String location;
    BundleActivator bundleActivator = null;


    public BundleActivator getBundelActivator() {
        return bundleActivator;
    }

    @Override
    public void start() {
        // The activator is optional. A class that does not implement BundleActivator is skipped.
        // A load, instantiation or onStart failure is printed and leaves state unchanged, so the
        // bundle is not active.
        String activatorName = headers.get("Bundle-Activator");
        if (activatorName != null && activatorName.length() > 0) {
            try {
                // Loads through the bundle's own loader, so an activator inside the plugin APK
                // resolves, as do imported service classes.
                Class<?> activatorCls = classLoader.loadClass(activatorName);
                if (BundleActivator.class.isAssignableFrom(activatorCls)) {
                    bundleActivator = (BundleActivator) activatorCls.newInstance();
                    bundleActivator.onStart(this.getBundleContext());
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }
        state = 16;
    }

    @Override
    public void stop() {
        // onStop runs only if start created an activator; its exception is printed and stopping
        // continues.
        if (bundleActivator != null) {
            try {
                bundleActivator.onStop(this.getBundleContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The factory is told before the state flips back to 32.
        bm.stopBundle(this);
        state = 32;

    }

    @Override
    public HashMap<String, String> getHeaders() {

        return headers;
    }


    public String getMainActivity() {
        return headers.get("Bundle-MainActivity");
    }


    public String getName() {
        return headers.get("Bundle-Name");
    }

    @Override
    public String getPackageName() {
        return headers.get("Bundle-PackageName");
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getVersion() {
        return headers.get("Bundle-Version");
    }

    @Override
    public PackageInfo getPackageInfo() {
        return pinfo;
    }

    public Bitmap getBundleIcon() {
        return null;
    }

    public X509Certificate getCertigicate() {
        return null;
    }

    @Override
    public BundleContext getBundleContext() {
        return apkBundleContext;
    }

    public ServiceReference[] getRegisteredServices() {
        return bm.getRegisteredServices();
    }

    public ServiceReference[] getServicesInUse() {
        return bm.getServicesInUse();
    }

    public boolean hasPermission(Object permission) {
        return false;
    }

    public long getSize() {
        return bundleSize;
    }

    @Override
    public int getVersionCode() {
        // A header value takes precedence over the archive's versionCode. For example,
        // Bundle-VersionCode "12" returns 12 whatever the APK declares, while a non-numeric value
        // makes parseInt throw NumberFormatException.
        String tempCode = headers.get("Bundle-VersionCode");
        if (!TextUtils.isEmpty(tempCode))
            return Integer.parseInt(tempCode);
        else
            return versionCode;
    }

    public int getMinFrameworkVersion() {

        // Returns -1 when Framework-Version is absent or empty; otherwise the value is parsed as
        // an int.
        String tempVersion = headers.get("Framework-Version");
        if (TextUtils.isEmpty(tempVersion)) {
            return -1;
        } else {
            return Integer.parseInt(tempVersion);
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getLocation() {
        return location;
    }

    /**
     * For the system bundle this is the framework's own loader; for a plugin it is an
     * APkClassLoader.
     */
    ClassLoader classLoader = null;

    @Override
    public String updateUrl() {
        return headers.get("Bundle-UpdateUrl");
    }


    boolean isSystemBundle = false;
    final static long SYSTEM_BUNDLE_ID = 0;

    /**
     * System-bundle constructor: uses the host app's package info and class loader, and fixes
     * headers to SystemBundleActivator and a constant package name so start() runs that activator.
     */
    ApkBundleImpl(BundleFactory bm, Context context) {

        this.bm = bm;
        this.context = context;
        isSystemBundle = true;
        this.classLoader = ApkBundleImpl.class.getClassLoader();

        try {

            // A NameNotFoundException is only printed, leaving pinfo null.
            this.pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        apkBundleContext = new ApkBundleContextImpl(bm, this, context);
        headers.put("Bundle-Activator", SystemBundleActivator.class.getName());
        headers.put("Bundle-PackageName", "org.elteria.framework.SystemBundle");


        try {
            // A second lookup with GET_ACTIVITIES gives the activity list that
            // ManifestActivityInfo needs.
            PackageInfo tempPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            apkBundleContext.manifestActivityInfo = new ManifestActivityInfo(tempPackageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    public ApkBundleImpl(BundleFactory bm, Context context, String bundlePackageName) {
        this.bm = bm;
        // For example, package "com.a.b" gives <private bundles dir>/com.a.b.apk, which is also
        // stored as the location.
        String dexPath = context.getDir("bundles", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + bundlePackageName + ".apk";
        location = dexPath;
        File fin = new File(dexPath);
        if (fin.exists() == false) {
            throw new RuntimeException("plugin is not found!" + bundlePackageName);
        }
        bundleSize = fin.length();
        // This directory is also passed to APkClassLoader as the native library search path.
        String dexOutputPath = context.getDir("bundles", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + bundlePackageName + File.separator;
        File fout = new File(dexOutputPath);
        // The per-plugin directory must already exist; it holds plugin.properties and serves as
        // both the optimized dex directory and the native library path.
        if (fout.exists() == false) {
            throw new RuntimeException("plugin is not installed!");
        }
        isSystemBundle = false;
        boolean aloneMode = false;
        { //读取BUNDLE的属性文件

            File f = new File(fout, "plugin.properties");
            Properties prop = new Properties();
            if (f.exists()) {
                FileInputStream finp = null;

                try {
                    finp = new FileInputStream(f);
                    prop.load(finp);

                    // Copies every property, so any key in plugin.properties becomes a header,
                    // including Bundle-Activator and Import-Service.
                    for (Object key : prop.keySet()) {
                        String v = prop.getProperty(key.toString());
                        headers.put(key.toString(), v);
                    }

                    if ("true".equals(prop.getProperty("Bundle-ShareRes"))) {
                        ifShareRes = true;

                    }
                    if ("true".equals(prop.get("Bundle-AloneMode"))) {
                        aloneMode = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utils.safeClose(finp);
                }
            }
        }

        // The framework's own loader is the host parent. In alone mode APkClassLoader uses it only
        // as a fallback.
        APkClassLoader classLoader = new APkClassLoader(dexPath, dexOutputPath, dexOutputPath, ApkBundleImpl.class.getClassLoader(), aloneMode);
        classLoader.setPluginPackageName(bundlePackageName);
        this.classLoader = classLoader;
        PackageManager pm = context.getPackageManager();
        // Returns null if the APK cannot be parsed, in which case no PluginContext or bundle
        // context is created.
        this.pinfo = pm.getPackageArchiveInfo(dexPath, PackageManager.GET_ACTIVITIES);
        if (pinfo != null) {
            versionCode = pinfo.versionCode;
            versionName = pinfo.versionName;

            // A Bundle-PackageName from plugin.properties wins over the package name declared in
            // the archive.
            if (!headers.containsKey("Bundle-PackageName")) {
                headers.put("Bundle-PackageName", pinfo.packageName);
            }
            PluginContext tcontext = new PluginContext(context, dexPath, pinfo.packageName, classLoader, ifShareRes);
            // The local variable is reassigned so both the bundle context and this.context, set at
            // the end of this constructor, get the plugin context.
            context = tcontext;
            tcontext.setPluginPackageInfo(pinfo);
            apkBundleContext = new ApkBundleContextImpl(bm, this, context);

            apkBundleContext.manifestActivityInfo = new ManifestActivityInfo(pinfo);
        }

        String importStr = headers.get("Import-Service");


        // A comma-separated Import-Service list is handed to the loader so those class names
        // resolve from the exporting bundles.
        if (!TextUtils.isEmpty(importStr)) {
            classLoader.setImportService(importStr);

        }
        this.context = context;


    }

}
