/*
 * Gives a bundle its view of the framework by joining the bundle, an Android Context and the
 * shared BundleFactory. Bundle queries, service registration and service lookup forward to the
 * BundleFactory, so every bundle shares one registry. Registration passes this context's own
 * bundle as the owner. ApkBundleImpl fills manifestActivityInfo directly after construction, so
 * the getter returns null until then.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;

import java.util.HashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ApkBundleContextImpl implements BundleContext {


    /**
     * Shared with the owning bundle; most methods here are one-line forwards to it.
     */
    BundleFactory bundlesManager;
    Bundle bundleImpl;
    Context context;


    /**
     * Package-private so ApkBundleImpl can assign it from PackageInfo read with GET_ACTIVITIES.
     */
    ManifestActivityInfo manifestActivityInfo;

    public ApkBundleContextImpl(BundleFactory bundlesManager, Bundle bundle, Context context) {
        this.bundlesManager = bundlesManager;
        this.bundleImpl = bundle;
        this.context = context;
    }


    public String getProperty(String key) {
        return bundlesManager.getProperty(key);
    }


    @Override
    public Bundle getBundle() {
        return this.bundleImpl;
    }


    @Override
    public Bundle loadBundle(String packageName) {
        return bundlesManager.loadBundle(packageName);
    }

    @Override
    public Bundle reloadBundle(String packageName) {
        // Differs from loadBundle only in passing true as the second argument to the factory.
        return bundlesManager.loadBundle(packageName, true);
    }

    public Bundle[] getBundles() {
        return bundlesManager.getBundles();
    }

    @Override
    public Bundle findBundle(String packageName) {

        return bundlesManager.findBundleByPackageName(packageName);
    }


    public void addServiceListener(ServiceListener listener, String filter) {
    }

    public void addServiceListener(ServiceListener listener) {

    }

    public void removeServiceListener(ServiceListener listener) {

    }

    public void addFrameworkListener(FrameworkListener listener) {

    }

    public void removeFrameworkListener(FrameworkListener listener) {

    }

    public ServiceRegistration registerService(String[] interfaceNames, Object service, HashMap<String, Object> properties) {
        // The owner is always this context's bundle, so a bundle cannot register services in
        // another bundle's name through its own context.
        return bundlesManager.registerService(getBundle(), interfaceNames, service, properties);
    }

    @Override
    public ServiceRegistration registerService(String interfaceName,
                                               Object service, HashMap<String, Object> properties) {
        // Wraps the single name in a one-element array and reuses the multi-name path.
        return registerService(new String[]{interfaceName}, service, properties);
    }

    public ServiceReference[] getServiceReferences(String key, String value) {
        return bundlesManager.getServiceReferences(key, value);
    }

    @Override
    public ServiceReference getServiceReference(String interfaceName) {
        return bundlesManager.getServiceReference(interfaceName);
    }

    @Override
    public Object getService(ServiceReference reference) {
        return bundlesManager.getService(reference);
    }

    @Override
    public boolean ungetService(ServiceReference reference) {
        return bundlesManager.ungetService(reference);
    }

    @Override
    public Context getAPKContext() {
        // For plugin bundles this is the PluginContext built in ApkBundleImpl. For the system
        // bundle it is the host context.
        return context;
    }


    public ManifestActivityInfo getManifestActivityInfo() {
        return manifestActivityInfo;
    }

}
