/*
 * Loads classes for one plugin APK from its dex file, sending some class names to other bundles. A
 * name listed in the import set goes first to the class loader of the bundle that exports it,
 * found through the framework's bundle manager. Any other name follows the mode chosen at
 * construction. In alone mode the dex's parent is the system class loader, and the host loader is
 * tried only after that lookup fails. Otherwise the host loader is the parent and normal
 * delegation applies. No routing happens until setImportService has filled the set.
 */
package org.elteria.apkplug.frameworkImpl;

import dalvik.system.DexClassLoader;

import java.util.HashSet;
import java.util.Set;

import org.elteria.apkplug.framework.ExportedService;
import org.elteria.apkplug.framework.FrameworkFactory;

public class APkClassLoader extends DexClassLoader {

    /**
     * Only stored and returned here; ApkBundleImpl sets it to the bundle's package name right
     * after construction.
     */
    String pluginPackageName;

    /**
     * Fixed by the constructor; it decides both the dex parent and whether the host loader is used
     * as a fallback.
     */
    boolean aloneMode;

    @Override
    protected Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException {
        Class<?> c = null;
        // Routing needs three things: the name is imported, the framework has an exported service
        // under that exact class name, and the service has an owner. If any is missing, loading
        // falls through to the mode-based lookup below.
        if (importServices != null && importServices.contains(className)) {
            FrameworkInstanceImpl framework = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
            ExportedService service = framework.bundlesManager.exportedService.get(className);
            if (service != null) {
                if (service.getOwner() != null) {
                    // A ClassNotFoundException from the owner's loader is not caught, so it
                    // reaches the caller without trying this plugin's own dex.
                    c = service.getOwner().getClassLoader().loadClass(className);
                    if (c != null)
                        return c;
                }

            }
        }
        if (aloneMode) {
            try {
                // Here the parent is the system class loader, so platform classes resolve first
                // and then this plugin's dex, and host-app classes cannot shadow plugin ones.
                c = super.loadClass(className, resolve);
            } catch (ClassNotFoundException e) {
                if (hostClassLoader == null) {
                    // The new exception carries no message or cause, so the class name is not
                    // included in it.
                    throw new ClassNotFoundException();
                } else {
                    c = hostClassLoader.loadClass(className);
                }
            }
        } else {
            c = super.loadClass(className, resolve);
        }
        return c;
    }

    /**
     * Applies the same order as the two-argument overload (imported service, then alone-mode
     * fallback or plain delegation) to the public entry point.
     */
    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        Class<?> c = null;
        if (importServices != null && importServices.contains(className)) {
            FrameworkInstanceImpl framework = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
            ExportedService service = framework.bundlesManager.exportedService.get(className);
            if (service != null) {
                if (service.getOwner() != null) {
                    c = service.getOwner().getClassLoader().loadClass(className);
                    if (c != null)
                        return c;
                }

            }
        }

        if (aloneMode) {
            try {
                c = super.loadClass(className);
            } catch (ClassNotFoundException e) {
                if (hostClassLoader == null) {
                    throw new ClassNotFoundException();
                } else {
                    c = hostClassLoader.loadClass(className);
                }
            }
        } else {
            c = super.loadClass(className);
        }
        return c;
    }

    public APkClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent, boolean aloneMode) {

        // For example, with aloneMode true and parent being the framework's loader, the dex's
        // parent becomes the system loader and the framework loader is kept only in
        // hostClassLoader.
        super(dexPath, optimizedDirectory, librarySearchPath, aloneMode ? ClassLoader.getSystemClassLoader() : parent);
        this.aloneMode = aloneMode;
        // Keeps the caller's parent in both modes, though the lookups above read it only in alone
        // mode.
        this.hostClassLoader = parent;
    }

    private ClassLoader hostClassLoader;


    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public void setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
    }


    /**
     * Null until the first setImportService call, which the checks in both loadClass overloads
     * rely on.
     */
    Set<String> importServices;

    /**
     * Takes a comma-separated list; each name is trimmed, so "a, b" stores "a" and "b". Repeated
     * calls add to the set and never clear it.
     */
    void setImportService(String src) {
        if (importServices == null)
            importServices = new HashSet<String>();
        // For example, " a,,b " splits into "a", "" and "b", and all three are added after
        // trimming.
        String[] names = src.trim().split(",");
        for (String name : names) {
            importServices.add(name.trim());
        }

    }

    @Override
    public String findLibrary(String libname) {
        return super.findLibrary(libname);
    }

}
