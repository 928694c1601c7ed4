/*
 * Front end that owns one BundleFactory per instance. start reads the host version code and the
 * versions in framework.properties inside core/framework.jar. Outside dev mode, it then compares a
 * value derived from the signature of the jar's classes.dex with a constant, and only when they
 * match does it create and start the BundleFactory. The version fields are static, so they are
 * shared by all instances and overwritten by start, setPropertyInstance and readFrameworkVersion.
 * shutdown ends the process only when needReBoot is set.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.elteria.apkplug.framework.FrameworkInstance;
import org.elteria.apkplug.framework.PropertyInstance;
import org.elteria.apkplug.util.Log;
import org.elteria.apkplug.util.Utils;

/**
 * This class implements the methods defined by {@link FrameworkInstance},providing the ability
 * to manage an existing framework instance.
 * 
 */

public class FrameworkInstanceImpl implements FrameworkInstance {

	/**
	 * 框架版本号, 该类改变时 需要相应变化的
	 */
	public static int FRAMEWORK_VERSION = 4;
	
	/**
	 * 宿主的app清单中的版本号
	 */
	public static int HOST_VERSION = 0;
	
	/**
	 * Replaced by the major part of the "version" property when framework.properties can be read.
	 */
	public static int MAIN_VERSION=2;
	
	BundleFactory bundlesManager;

	ServiceFactory serviceManager = null;
	private boolean autoTestMode = false;
	
	/**
	 * 判断framework是否需要重启动的标示
	 */
	public boolean needReBoot = false;
	
	public FrameworkInstanceImpl() {
		// 默认关闭日志
		Log.setEnabled(false);
	}

	public boolean isAutoTestMode() {
		return autoTestMode;
	}

	/**
	 * Set log enable state.
	 * 
	 * @param ableLog
	 */
	public void setLogEnabled(boolean ableLog) {
		Log.setEnabled(ableLog);
	}

	public final void start(Context context) {

		// A second start throws. A start that returned at the signature check leaves
		// bundlesManager null, so start can run again.
		if (bundlesManager != null)
			throw new RuntimeException("framework has started");

		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// On failure, HOST_VERSION keeps its previous value.
			HOST_VERSION =  packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
		
		}
		// 验证framework.jar的签名
		File dexPath = context.getDir("core",
				android.content.Context.MODE_PRIVATE);
		// Read from the app-private "core" directory, which Context.getDir creates if it is
		// missing.
		File desFile = new File(dexPath, "framework.jar");
		InputStream localFile = null;
		try {
			localFile = new FileInputStream(desFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A missing framework.jar leaves localFile null, and the read failure is caught inside
		// readFrameworkVersion.
		readFrameworkVersion(localFile);
		Utils.safeClose(localFile);
		// Outside dev mode, a mismatched value or an IOException returns silently and leaves the
		// framework unstarted.
		if (!Utils.isDevMode()) {
			try {
				String sign = Utils.getSignatures(desFile,"classes.dex");
				long crc = Utils.getMD5(sign);
				// 签名的校验值须与预期一致
				if((-3853553 != crc))
				{
					return;
				}

			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		bundlesManager = new BundleFactory();
		 bundlesManager.start(context, autoTestMode);
	}

	public void setPropertyInstance(PropertyInstance info) {
		// An empty or non-numeric value is ignored. A value set before start is overwritten by
		// start's package manager lookup, while one set after start replaces it.
		String version = info.getProperty("hostVersionCode");
		try {
			if (!TextUtils.isEmpty(version))
				HOST_VERSION = Integer.parseInt(version);
		} catch (RuntimeException e) {
		}
	}

	public final void shutdown() {
		// The flag is cleared before System.exit; bundles are not stopped here.
		if(needReBoot) {
			Log.i("system.exit");
			needReBoot =false;
	        System.exit(0);
		}
	}

	public final int getFrameworkStatus() {

		// Uses bundlesManager without the null check that getSystemBundle makes.
		return bundlesManager.getFrameworkStatus();
	}

	public final Bundle getSystemBundle() {
		return bundlesManager==null ? null : bundlesManager.getSystemBundle();
	}

	@Override
	public final BundleContext getSystemBundleContext() {
		return (getSystemBundle()==null)? null : getSystemBundle().getBundleContext();
	}
	
	/**
	 * Any failure is printed and keeps the earlier values. Because FRAMEWORK_VERSION is set first,
	 * a bad "version" string still leaves the new versionCode in place.
	 */
	private void readFrameworkVersion(InputStream zippedFile){
		byte[] data = Utils.getBytesFromZip(zippedFile, "framework.properties");
		Properties properties = new Properties();
		InputStream arrayStream = null;
		
		try {
				arrayStream = new ByteArrayInputStream(data);
				properties.load(arrayStream);
				FRAMEWORK_VERSION =  Integer.parseInt(properties.getProperty("versionCode"));
				
				String mainVersion = Utils.getMainVersion(properties.getProperty("version"));
				if(!Utils.isEmpty(mainVersion)) 
					MAIN_VERSION = Integer.parseInt(mainVersion);
			
		}catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}finally{
			Utils.safeClose(arrayStream);
		}
		
	}
}
