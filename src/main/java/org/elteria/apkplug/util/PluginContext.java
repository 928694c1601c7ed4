/*
 * A ContextWrapper that gives code loaded from a separate APK its own resources, assets, class
 * loader and theme, while other lookups go to the host context. The constructor builds a new
 * AssetManager for the APK path, optionally adds the host APK and, on Android N and later, the
 * current WebView package as a shared library, then wraps it in Resources that use the host's
 * display metrics and configuration. getTheme builds its theme once, using the theme from
 * setPluginPackageInfo or a default chosen by target SDK, so that call must come before the first
 * getTheme to take effect.
 */
package org.elteria.apkplug.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.netease.androidp.compat.ReflectionHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginContext extends ContextWrapper {
    private String path;
    private String packageName;

    private AssetManager assetManager;
    private Resources resources;
    private ClassLoader classLoader;

    /**
     * Static, so once set it is returned for input method lookups by every instance instead of the
     * host's service.
     */
    public static Object inputService;
    LayoutInflater mInflater;
    Context base;

    private PackageInfo packageInfo;
    private Resources.Theme theme;
    private int mThemeResource;
    /**
     * When true, the host APK is added to the same AssetManager, so lookups can also reach host
     * resources.
     */
    private boolean ifShareRes;

    /**
     * A NameNotFoundException is printed and ignored; failures while building the AssetManager
     * escape as RuntimeException.
     */
    public PluginContext(Context base, String path, String packageName, ClassLoader classLoader, boolean ifShareRes) {
        super(base);
        this.base = base;
        this.path = path;
        this.packageName = packageName;
        this.classLoader = classLoader;
        this.ifShareRes = ifShareRes;

        try {
            getResource(path, base);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            // Cloned into this context once and cached, so inflated layouts resolve against this
            // context's resources and theme rather than the host's.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(base).cloneInContext(this);
            }
            return mInflater;
        }
        else if (Context.INPUT_METHOD_SERVICE.equals(name) && inputService != null) {
            return inputService;
        } else {
            // Every other service name comes from the host context.
            return base.getSystemService(name);
        }
    }

    @Override
    public Context createPackageContext(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return super.createPackageContext(packageName, flags);
    }

    @SuppressWarnings("unchecked")
    public final void getResource(String path, Context cnx) throws PackageManager.NameNotFoundException {
        try {
            AssetManager am = (AssetManager) ReflectionHelper.getNewInstance(AssetManager.class);
            Method addAssetPath = ReflectionHelper.getMethod(AssetManager.class, "addAssetPath", String.class);
            ReflectionHelper.invokeMethod(addAssetPath, am, path);
            if(ifShareRes){
                String apppath = cnx.getPackageResourcePath();
                ReflectionHelper.invokeMethod(addAssetPath, am, apppath);
            }

            // 这里在Android N 上需要对webview进行兼容处理, 拿到实际的包路径
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The shared-library path is added only when a path comes back and the file
                // exists.
                String webviewPath = getWebviewFilePath();
                if (!TextUtils.isEmpty(webviewPath)) {
                    File webviewFile = new File(webviewPath);
                    if (webviewFile.exists()) {
                        Method addAssetpathAsSharedLibrary = ReflectionHelper.getMethod(AssetManager.class, "addAssetPathAsSharedLibrary", String.class);
                        ReflectionHelper.invokeMethod(addAssetpathAsSharedLibrary, am, webviewPath);
                    }
                }
            }

            assetManager = am;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Reusing the host's metrics and configuration keeps density and locale the same as the
        // host's.
        Resources superRes = cnx.getResources();
        resources = new Resources(assetManager, superRes.getDisplayMetrics(),
                superRes.getConfiguration());
    }

    private int getId(String resType, String resName) {
        // getIdentifier returns 0 for an unknown name, and getDrawable then throws
        // Resources.NotFoundException.
        return resources.getIdentifier(resName, resType, packageName);
    }

    public final Drawable getDrawable(String resName) {
        return resources.getDrawable(getId("drawable", resName));
    }

    @Override
    public final AssetManager getAssets() {
        return assetManager == null ? super.getAssets() : assetManager;
    }

    public void setPluginPackageInfo(PackageInfo pluginPackageInfo) {
        packageInfo = pluginPackageInfo;
        // If getTheme has already run, this theme is ignored, because the theme is cached.
        mThemeResource = packageInfo.applicationInfo.theme;
    }

    @Override
    public final Resources.Theme getTheme() {
        if (theme == null) {
            theme = resources.newTheme();
            // Without package info the target SDK is 0, which selects android.R.style.Theme when
            // no theme was set.
            mThemeResource = selectDefaultTheme(mThemeResource,
                    (packageInfo == null) ? 0 : packageInfo.applicationInfo.targetSdkVersion);
            theme.applyStyle(mThemeResource, true);
            // Cleared after use; only the cached theme matters from here on.
            mThemeResource = 0;
        }

        return theme;
    }

    @Override
    public final Resources getResources() {
        return resources;
    }

    @Override
    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    private final String getWebviewFilePath() {
        try {
            // Looks up the current WebView package name through a static method called by
            // reflection and returns that package's APK path; any failure, a non-String result or
            // an uninstalled package gives null.
            Object currentWebPackName = ReflectionHelper.invokeStaticMethod("android.webkit.WebViewUpdateService", "getCurrentWebViewPackageName");
            if (currentWebPackName != null && (currentWebPackName instanceof String)) {
                PackageManager pm = getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = pm.getApplicationInfo((String) currentWebPackName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
                return applicationInfo.sourceDir;
            }
        } catch (ClassNotFoundException e) {
            Log.e(Log.TAG, "getResource: ", e);
        } catch (IllegalAccessException e) {
            Log.e(Log.TAG, "getResource: ", e);
        } catch (InvocationTargetException e) {
            Log.e(Log.TAG, "getResource: ", e);
        } catch (NoSuchMethodException e) {
            Log.e(Log.TAG, "getResource: ", e);
        } catch (Exception e) {
            Log.e(Log.TAG, "getResource: ", e);
        }
        return null;
    }

    /**
     * With curTheme 0, a target of 10 gives Theme, 13 gives Theme_Holo, 23 gives
     * Theme_DeviceDefault and 25 gives Theme_DeviceDefault_Light_DarkActionBar.
     */
    public static int selectDefaultTheme(int curTheme, int targetSdkVersion) {
        return selectSystemTheme(curTheme, targetSdkVersion,
                android.R.style.Theme,
                android.R.style.Theme_Holo,
                android.R.style.Theme_DeviceDefault,
                android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
    }

    public static int selectSystemTheme(int curTheme, int targetSdkVersion, int orig, int holo, int dark, int deviceDefault) {
        // A nonzero theme from the package always wins over the SDK-based choice.
        if (curTheme != 0) {
            return curTheme;
        }
        // The cutoffs are 11, 14 and 24; each bound is exclusive, so a target of exactly 24
        // already falls through to the last value.
        if (targetSdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            return orig;
        }
        if (targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return holo;
        }
        if (targetSdkVersion < Build.VERSION_CODES.N) {
            return dark;
        }
        return deviceDefault;
    }

}
