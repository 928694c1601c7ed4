/*
 * Manages the plugin bundles of a host app: it installs bundles shipped in assets or downloaded
 * earlier, checks the installed ones on disk, starts the auto-start bundles, and later downloads
 * newer remote versions listed by a JSON feed. init must run first. It creates a worker
 * HandlerThread that runs startup in a fixed order and then marks boot complete. Remote refresh
 * results that arrive before boot completes are held in bundleInfo and applied afterwards on the
 * main thread. Installed and remote bundles live in package-keyed maps, and a bit field in
 * SimpleBundle.state tracks each one's progress. Results reach callers as AsyncEventListener
 * status codes.
 */
package org.elteria.apkplug.pluginmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.osgi.framework.Bundle;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.framework.FrameworkInstance;
import org.elteria.apkplug.frameworkImpl.FrameworkInstanceImpl;
import org.elteria.apkplug.http.FileHttpResponseHandler;
import org.elteria.apkplug.http.JsonHttpResponseHandler;
import org.elteria.apkplug.http.SimpleHttpRequest;
import org.elteria.apkplug.service.AsyncEventListener;
import org.elteria.apkplug.service.BundleManagerService;
import org.elteria.apkplug.service.Cancelable;
import org.elteria.apkplug.util.FileProperties;
import org.elteria.apkplug.util.Log;
import org.elteria.apkplug.util.NetUtils;
import org.elteria.apkplug.util.Utils;

public class BundleManagerServiceImpl implements BundleManagerService {
	// The maps are changed both on the worker thread and on the main thread.
	Map<String, Bundle> remotePlugins = Collections.synchronizedMap(new HashMap<String, Bundle>());

	/**
	 * Bundles installed on disk, keyed by package name; filled by verifyInstalledPlugin and
	 * installPlugin, emptied per entry by unInstallPlugin.
	 */
	Map<String, Bundle> installedPlugins = Collections.synchronizedMap(new HashMap<String, Bundle>());
	/**
	 * 正在加载的bundles,防止重复安装
	 */
	Map<String, Cancelable> loadingBundle = Collections.synchronizedMap(new HashMap<String, Cancelable>());

	/**
	 * Backed by bundles/plugin.cfg; maps a package name to the crc32 recorded when it was
	 * installed (see updatePluginState).
	 */
	FileProperties fileProperties;

	private String sigature;

	private Context context;

	private Installer installer;

	/**
	 * Listener saved together with bundleInfo when a feed arrives before boot completes, and
	 * handed to parseRemotePlugin once init finishes.
	 */
	private AsyncEventListener refreshBundleListener;

	private JSONArray bundleInfo;

	private Handler asyncHandler;

	private Handler mainHandler;

	/**
	 * Prevents a second framework download while one is in flight; cleared in both download
	 * callbacks.
	 */
	private boolean loadingFramework;

	/**
	 * Service name to the bundle that exports it; used to order starts and to gate auto-install on
	 * dependencies.
	 */
	private Map<String, Bundle> exportedService = Collections.synchronizedMap(new HashMap<String, Bundle>());

	private HandlerThread handlerThread;

	/**
	 * Volatile because the worker thread writes it while other threads read it.
	 */
	private volatile boolean bootCompleted;

	/**
	 * Set once and never reset, so later init calls return at once.
	 */
	private boolean initializing;

	public BundleManagerServiceImpl() {
		// Handler() binds to the Looper of the constructing thread, so every callback posted
		// through mainHandler runs on that thread.
		mainHandler = new Handler();
	}

	public Collection<Bundle> getAllPlugin() {

		return remotePlugins.values();
	}

	@Override
	public boolean isBootCompleted() {
		return bootCompleted;
	}

	/**
	 * When both exist, the higher versionCode wins and a tie returns the installed one: remote 5
	 * vs installed 3 gives remote, 4 vs 4 gives installed.
	 */
	public Bundle getBundleInfo(String packageName) {
		Bundle remote = remotePlugins.get(packageName);
		Bundle installed = installedPlugins.get(packageName);
		if (remote != null && installed != null) {
			return remote.getVersionCode() > installed.getVersionCode() ? remote
					: installed;
		} else if (remote != null) {
			return remote;
		}
		return installed;
	}

	public Bundle[] getAllBundles() {
		List<Bundle> temp = new ArrayList<Bundle>();
		temp.addAll(remotePlugins.values());
		for (Bundle bundle : new ArrayList<Bundle>(installedPlugins.values())) {
			// Uses List.contains, so a bundle present in both maps by equality appears once.
			if (!temp.contains(bundle)) {
				temp.add(bundle);
			}
		}
		// Collections.sort is stable. Not-installed bundles come first and installed ones last,
		// and each group keeps its map iteration order.
		Collections.sort(temp, new Comparator<Bundle>() {
			@Override
			public int compare(Bundle first, Bundle second) {
				if (installedPlugins.containsKey(first.getPackageName())
						&& !installedPlugins.containsKey(second.getPackageName())) {
					return 1;
				} else if (!installedPlugins.containsKey(first.getPackageName())
						&& installedPlugins.containsKey(second.getPackageName())) {
					return -1;
				}
				return 0;
			}
		});
		Bundle[] result = new Bundle[temp.size()];
		temp.toArray(result);
		return result;
	}

	public Bundle[] getInstalledBundles() {
		Bundle[] temp = new Bundle[installedPlugins.size()];
		installedPlugins.values().toArray(temp);
		return temp;
	}

	/**
	 * Order in the worker matters: cold downloads and assets go to disk first, then
	 * verifyInstalledPlugin rebuilds installedPlugins from disk, and only then loadAutoStartBundle
	 * starts bundles from that map.
	 */
	public void init(final Context context, final AsyncEventListener listener) {
		if (initializing) {
			return;
		}
		this.initializing = true;
		this.context = context;
		sigature = Utils.getPackageSignature(context, context.getPackageName());
		this.handlerThread = new HandlerThread("bundlemanager");
		handlerThread.start();
		asyncHandler = new Handler(handlerThread.getLooper());

		File dir = context.getDir("bundles", Context.MODE_PRIVATE);
		fileProperties = new FileProperties(dir.getAbsolutePath()
				+ File.separator + "plugin.cfg");
		installer = new Installer();
		installer.sigature = sigature;
		asyncHandler.post(new Runnable() {

			@Override
			public void run() {
				// 拷贝assest中的bundle到files目录中
				installAssetsPlugin();
				// 检查已安装的插件
				verifyInstalledPlugin();
				// 加载需要启动的bundle
				loadAutoStartBundle();
				// 发送启动完成广播
				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("org.elteria.apkplugin.INTENT_ACTION_BOOT_COMPLETED");
				context.sendBroadcast(intent);
				bootCompleted = true;
				// bundleInfo is stored on the main thread, so it is checked there too
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bundleInfo != null) {
							parseRemotePlugin(bundleInfo, refreshBundleListener);
							bundleInfo = null;
						}
					}
				});
				if (listener != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Status 1 means startup finished.
							listener.onFinish(1);
						}
					});

				}
			}
		});

	}

	public Cancelable installRemoteBundlePackage(Bundle bundle,
			final AsyncEventListener listener) {
		if (bundle == null) {
			return null;
		}
		boolean update = false;
		// Bit 8 is set by parseRemotePlugin when the remote versionCode exceeds the installed one,
		// so the download counts as an update.
		if ((bundle.getState() & 8) != 0) {
			update = true;
		}
		return updateRemoteBundlePackage(bundle, listener, update);
	}

	/**
	 * Posts to mainHandler so the listener always sees the final status on the main thread, even
	 * though the install runs on the worker.
	 */
	private void sendFinishMsg(final AsyncEventListener listener,
			final int status) {
		if (listener != null) {
			this.mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (listener != null) {
						listener.onFinish(status);
					}

				}
			});

		}

	}

	private Cancelable updateRemoteBundlePackage(
			final Bundle bundle, final AsyncEventListener listener,
			final boolean update) {
		// The package name is the dedupe key. A second call while a download is pending returns
		// the pending Cancelable and starts nothing.
		final String bundleKey = bundle.getPackageName();
		Cancelable lastRequest = loadingBundle.get(bundleKey);

		// Bit 4 marks a download in flight. Each outcome below clears it, and it is not set for
		// cold-start bundles.
		if (!((SimpleBundle) bundle).coldStartup()) {
			((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
					| 4;
		}

		if (lastRequest != null) {
			Log.i("the same bundle is loading " + bundleKey);
		} else {
			final File file = new File(
					context.getDir("bundles", Context.MODE_PRIVATE),
					bundle.getPackageName() + ".apk");
			final File tempfile = new File(context.getDir("bundles", Context.MODE_PRIVATE),
					bundle.getPackageName() + ".apk.temp");
			// The query value is whole minutes since the epoch, so it changes once a minute; for
			// example 1,200,000 ms gives time=20.
			lastRequest = new SimpleHttpRequest().get(bundle.updateUrl()
					+ "?time=" + System.currentTimeMillis() / 60000,
					new FileHttpResponseHandler(tempfile) {
						@Override
						public void onSuccess(int statusCode,
								Map<String, List<String>> headers, File response) {
							Log.i("load success");
							// The install is moved onto the worker thread so it runs in order with
							// the startup work and off the main thread.
							asyncHandler.post(new Runnable() {

								@Override
								public void run() {
									int clsHashCode = 0;
									// A cold-start bundle is not installed now. Its .apk.temp file
									// stays in the bundles dir, and handleColdStartPlugin moves it
									// into place on the next init; status 3 reports that.
									if (((SimpleBundle) bundle).coldStartup()) {
										loadingBundle.remove(bundleKey);
										((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
												& ~4;
										((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
												& ~8;
										remotePlugins.remove(bundle
												.getPackageName());
										sendFinishMsg(listener, 3);
									} else {
										// The old class loader's hash is captured before uninstall
										// so Utils.clearLayoutCache can drop entries tied to it
										// once the new version is in.
										Bundle oldBundle = FrameworkFactory
												.getInstance().getFramework()
												.getSystemBundleContext()
												.findBundle(bundle.getPackageName());
										if (oldBundle != null && oldBundle.getClassLoader() != null) {
											clsHashCode = oldBundle
													.getClassLoader().hashCode();
										}
										// 先移除旧版本
										unInstallPlugin(bundle.getPackageName());
										// 然后将下载的apk文件拷贝过来
										if (!Utils.copy(tempfile, file)) {
											sendFinishMsg(listener, -2);
											Log.i("rename error");
											loadingBundle.remove(bundleKey);
											tempfile.delete();
											((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
													& ~4;
											return;

										}
										tempfile.delete();
										Log.i("start install");
										// fromAssets is false, so an auto-start bundle is loaded
										// or reloaded right away inside installPlugin.
										boolean result = installPlugin(
												file.getAbsolutePath(), false,
												update);
										Log.i("install " + result);
										if (result) {
											Intent intent = new Intent();
											intent.setAction("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_INSTALLED");
											intent.putExtra(
													"Bundle-PackageName",
													bundle.getPackageName());
											intent.putExtra(
													"update",
													update);
											intent.setPackage(context
													.getPackageName());
											context.sendBroadcast(intent);
										}
										if (clsHashCode != 0) {
											Utils.clearLayoutCache(clsHashCode);
										}
										((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
												& ~4;
										loadingBundle.remove(bundleKey);
										// Status 1 means installed; -2 means the copy or the
										// installer failed.
										sendFinishMsg(listener,
												result ? 1
														: -2);
									}
								}
							});
						}

						// Unlike onSuccess, this and the two callbacks below call the listener
						// directly rather than through mainHandler.
						public void onProgress(int progress, int total) {
							if (listener != null) {
								listener.onProgress(progress, total);
							}
						}

						public void onCancel() {
							Log.i("load onCancel");
							((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
									& ~4;
							loadingBundle.remove(bundleKey);
							if (tempfile.exists()) {
								tempfile.delete();
							}
							if (listener != null) {
								// Status -3 reports a cancelled download.
								listener.onFinish(-3);
							}
						}

						public void onFailure(int statusCode,
								Map<String, List<String>> headers,
								Throwable error) {
							Log.i("load onFailure" + error.getMessage());
							((SimpleBundle) bundle).state = ((SimpleBundle) bundle).state
									& ~4;
							loadingBundle.remove(bundleKey);
							if (tempfile.exists()) {
								tempfile.delete();
							}

							if (listener != null) {
								// Status -1 reports a failed download.
								listener.onFinish(-1);
							}
						}
					});
			loadingBundle.put(bundleKey, lastRequest);
		}
		return lastRequest;

	}

	/**
	 * Fetches the JSON feed of remote bundles. If init is still running, the array is held until
	 * boot completes; otherwise it is parsed at once.
	 */
	public void refreshRemoteBundleInfo(String url,
			final AsyncEventListener listener) {
		Log.i("refreshRemoteBundleInfo");
		new SimpleHttpRequest().get(url, new JsonHttpResponseHandler("utf-8") {
			@Override
			public void onFailure(int statusCode,
					Map<String, List<String>> headers, Throwable error) {
				Log.i("DEX", "remote desc error ");
				if (listener != null) {
					// Status -4 means the feed itself could not be fetched.
					listener.onFinish(-4);
				}
			}

			@Override
			public void onSuccess(int statusCode,
					Map<String, List<String>> headers, JSONArray json) {
				Log.i("DEX", "remote desc OK ");
				if (initializing && !bootCompleted) {
					//初始化还没结束,延迟等待
					bundleInfo = json;
					refreshBundleListener = listener;
				} else {
					bundleInfo = null;
					parseRemotePlugin(json, listener);
				}

			}
		});
	}

	/**
	 * Only a framework with the same main version number and a higher versionCode than the running
	 * one is downloaded. It lands in core/framework.jar and takes effect after a reboot, which is
	 * why needReBoot is set.
	 */
	private void updateFramework(Bundle bundle) {
		Log.i("find framework");
		String mainVersion = Utils.getMainVersion(bundle.getVersion());
		if (!Utils.isEmpty(mainVersion)
				&& Integer.parseInt(mainVersion) == FrameworkInstanceImpl.MAIN_VERSION
				&& bundle.getVersionCode() > FrameworkInstanceImpl.FRAMEWORK_VERSION
				&& !loadingFramework) {
			loadingFramework = true;
			File outfile = new File(context.getDir("core",
					Context.MODE_PRIVATE), "framework.jar");
			File tempfile = new File(context.getDir("bundles",
					Context.MODE_PRIVATE), "framework.jar.temp");
			final File tempfile2 = tempfile;
			final File outfile2 = outfile;
			new SimpleHttpRequest().get(bundle.updateUrl() + "?time="
					+ System.currentTimeMillis() / 60000,
					new FileHttpResponseHandler(tempfile2) {
						@Override
						public void onSuccess(int statusCode,
								Map<String, List<String>> headers, File response) {
							if (Utils.copy(tempfile2, outfile2)) {
								Log.i("update framework success");
								((FrameworkInstanceImpl) FrameworkFactory
										.getInstance().getFramework()).needReBoot = true;
								Intent intent = new Intent();
								intent.setAction("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_INSTALLED");
								intent.putExtra(
										"Bundle-PackageName",
										"framework");
								intent.putExtra(
										"update",
										true);
								intent.setPackage(context.getPackageName());
								context.sendBroadcast(intent);
							}
							// The temp file is removed after the callback even when the copy
							// failed.
							tempfile2.delete();
							loadingFramework = false;
						}

						@Override
						public void onFailure(int statusCode,
								Map<String, List<String>> headers,
								Throwable error) {
							Log.i("update framework onFailure");
							loadingFramework = false;
						}
					});

		}
	}

	/**
	 * Synchronized because it can be entered from the main-thread deferred path and from the feed
	 * callback. A null or empty feed leaves remotePlugins untouched, but the listener still gets
	 * status 2.
	 */
	private synchronized void parseRemotePlugin(final JSONArray json,
			final AsyncEventListener listener) {
		if (json != null && json.length() > 0) {
			remotePlugins.clear();
			for (int i = 0; i < json.length(); i++) {
				boolean isAvailableColdPlugin = false;
				try {
					SimpleBundle bundle = SimpleBundle.fromJSON(json
							.getJSONObject(i));
					if (bundle != null) {
						// The framework2.0 entry drives a framework update and is never added to
						// remotePlugins.
						if ("framework2.0".equals(bundle.getPackageName())) {
							updateFramework(bundle);
						} else if ("framework".equals(bundle.getPackageName())) {
							// framework条目不处理
						} else if (bundle.getMinFrameworkVersion() > FrameworkInstanceImpl.FRAMEWORK_VERSION) {
							Log.i("DEX", "framework is too old for this bundle:"
											+ bundle.getPackageName());
						} else if (bundle.getMinHostAppVersion() > FrameworkInstanceImpl.HOST_VERSION) {
							Log.i("hostApp version is too low:"
									+ bundle.getPackageName());
						} else {// MinSysSDK
								// -Version=14,数值为sdk版本号，如果系统版本低于该字段值，则不升级到该插件。
							int minSysSDK = Utils.parseInt(
									(String) bundle.properties
											.get("MinSysSDK-Version"),
									0);
							if (Build.VERSION.SDK_INT < minSysSDK) {
								Log.i("system SDK_INT is too Low :minSysSDK="
										+ minSysSDK + " "
										+ bundle.getPackageName());
							} else {
								if (installedPlugins.containsKey(bundle
										.getPackageName())) {
									// For an installed package the feed's state is replaced with
									// 2, so bit 1 is cleared and only the update branches below
									// can fire for it.
									bundle.state = 2;
									Bundle installed = installedPlugins
											.get(bundle.getPackageName());
									// Example: installed versionCode 3, remote 5, not cold: state
									// becomes 2|8 = 10 on the remote entry, and the installed
									// entry also gets bit 8.
									if (bundle.getVersionCode() > installed
											.getVersionCode()) {
										bundle.state = bundle.state
												| 8;
										((SimpleBundle) installed).state = ((SimpleBundle) installed).state
												| 8;
										// Cold bundles drop bit 8 again, so they are listed as
										// plain installed and fetched through the cold path below
										// instead.
										if (bundle.coldStartup()) {
											// cold plugin is never updated
											// automatically, it will update when
											// started again.
											bundle.state = bundle.state
													& ~8;
											((SimpleBundle) installed).state = ((SimpleBundle) installed).state
													& ~8;
											isAvailableColdPlugin = true;
										}
									}
								}
								remotePlugins.put(bundle.getPackageName(),
										bundle);
								Log.i("DEX",
										"remote bundle " + bundle.getPackageName());
								// Auto-install needs an allowed install level and every imported
								// service already exported by a registered bundle.
								if (autoInstall(bundle)
										&& checkImportService(bundle)) {

									// Only bundles absent from installedPlugins can reach this
									// branch, because installed ones had their state set to 2.
									if ((bundle.state & 1) != 0) {
										installRemoteBundlePackage(bundle,
												listener);
										Log.i("DEX",
												"auto install" + bundle.getPackageName());
									} else if ((bundle.state & 8) != 0) {
										updateRemoteBundlePackage(bundle,
												listener, true);
										// clean the install status
										bundle.state = bundle.state
												& ~1;
										Log.i("DEX",
												"auto update "
														+ bundle.getPackageName());
									} else if (isAvailableColdPlugin) {
										updateRemoteBundlePackage(bundle,
												listener, true);
										// clean the install status
										bundle.state = bundle.state
												& ~1;
										Log.i("DEX",
												"cold update "
														+ bundle.getPackageName());

									}
								}
							}
						}

					}
				} catch (JSONException e) {
					// A malformed entry is skipped and the remaining entries are still processed.
					e.printStackTrace();
				}
			}
		}
		if (listener != null) {
			listener.onFinish(2);
		}
	}

	private boolean autoInstall(SimpleBundle bundle) {
		Log.i("install_level=" + bundle.autoInstallLevel());
		// Level 2 installs on any network; level 1 installs only when NetUtils reports Wi-Fi; any
		// other value never auto-installs.
		return bundle.autoInstallLevel() == 2
				|| (NetUtils.isWifi(context) && bundle.autoInstallLevel() == 1);
	}

	public boolean isInstalled(String packageName) {
		return installedPlugins.containsKey(packageName);
	}

	/**
	 * Asset and cold installs pass fromAssets=true and update=false, so nothing is loaded here;
	 * loadAutoStartBundle starts them later in init.
	 */
	private boolean installPlugin(String apkFileName) {
		return installPlugin(apkFileName, true, false);
	}

	private boolean installPlugin(String apkFileName, boolean fromAssets,
			boolean update) {

		// installer.install returns null on failure, which makes this method return false and
		// leaves every map unchanged.
		SimpleBundle bundle = installer.install(context, apkFileName);
		if (bundle != null) {
			installedPlugins.put(bundle.getPackageName(), bundle);
			// Called after the put because updatePluginState acts only on packages already in
			// installedPlugins; it records the crc32 in plugin.cfg.
			updatePluginState(bundle.getPackageName(), 2);

			if (update && bundle.isNativePlugin()) {
				// 网络更新apk,需要重启
				((FrameworkInstanceImpl) FrameworkFactory.getInstance()
						.getFramework()).needReBoot = true;
			}
			if (!fromAssets && bundle.autoStartup()) {

				FrameworkInstance framework = FrameworkFactory.getInstance()
						.getFramework();
				// Exports are registered before loading so bundles that import these services can
				// find them.
				addExportService(bundle);
				if (update) {
					// 更新的插件重新加载
					framework.getSystemBundleContext().reloadBundle(
							bundle.getPackageName());
				} else {
					framework.getSystemBundleContext().loadBundle(
							bundle.getPackageName());
				}

			}
			Log.i("DEX", "install success " + bundle.getPackageName());
		}
		return bundle != null;
	}

	/**
	 * Stops the running instance before removing its files. On success it records state 1 before
	 * removing the map entry, because updatePluginState acts only on entries still in
	 * installedPlugins.
	 */
	public boolean unInstallPlugin(String packageName) {
		Bundle bundle = FrameworkFactory.getInstance().getFramework()
				.getSystemBundleContext().findBundle(packageName);
		if (bundle != null) {
			bundle.stop();
		}
		boolean result = installer.unInstall(context, packageName);
		if (result) {
			updatePluginState(packageName, 1);
			installedPlugins.remove(packageName);

			Intent intent = new Intent();
			intent.setPackage(context.getPackageName());
			intent.setAction("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_UNINSTALLED");
			intent.putExtra("Bundle-PackageName", packageName);
			context.sendBroadcast(intent);

		}
		return result;
	}

	/**
	 * Rebuilds installedPlugins from the bundles dir. Plain files are checked against the crc32
	 * stored in plugin.cfg, and each subfolder with a plugin.properties counts as installed only
	 * if its .apk is present.
	 */
	private void verifyInstalledPlugin() {
		File root = context.getDir("bundles", Context.MODE_PRIVATE);
		File files[] = root.listFiles();
		for (File file : files) {
			if (!file.isDirectory()) {
				long crc32 = Utils.getCRC32(file.getAbsolutePath());
				// The stored value is matched by suffix against the file's current crc32; on a
				// mismatch the package's plugin.cfg entry is dropped.
				String packageName = file.getName().replaceFirst("\\.apk$", "");
				if (fileProperties.containsKey(packageName)) {
					String value = fileProperties.getProperty(packageName);
					if (!value.endsWith(String.valueOf(crc32))) {
						fileProperties.removeProperty(packageName);
						fileProperties.commit();
					}
				}
			} else {
				Properties props = FileProperties.loadProperties(new File(file,
						File.separator + "plugin.properties"));
				// A folder without a readable plugin.properties loads as an empty Properties and
				// is ignored.
				if (props.size() == 0) {
					continue;
				}
				SimpleBundle bundle = SimpleBundle.fromProperties(props);
				File apk = new File(root, bundle.getPackageName() + ".apk");
				if (!apk.exists()) {
					fileProperties.removeProperty(bundle.getPackageName());
					fileProperties.commit();
					Log.i("no apk " + bundle.getPackageName());
				} else {
					bundle.state = 2;
					installedPlugins.put(bundle.getPackageName(), bundle);

					addExportService(bundle);
				}
			}
		}
	}

	private void loadAutoStartBundle() {
		// Iterates over a copy of the keys because the synchronized map may change on other
		// threads while bundles start.
		for (Iterator<String> iterator = new ArrayList<String>(installedPlugins.keySet()).iterator(); iterator
				.hasNext();) {
			SimpleBundle plugin = (SimpleBundle) installedPlugins.get(iterator
					.next());
			startBundle(plugin);
		}
	}

	/**
	 * Starts one auto-start bundle after first starting the bundles that export its imported
	 * services. Example: A imports svc and B exports svc, so B loads before A.
	 */
	private void startBundle(SimpleBundle plugin) {
		FrameworkInstance framework = FrameworkFactory.getInstance()
				.getFramework();
		if (plugin != null && plugin.autoStartup()) {
			// Bit 0x10 marks a bundle as already started, which stops repeated starts and endless
			// recursion through mutual imports.
			if ((plugin.state & 0x10) != 0) {
				return;
			}
			plugin.state |= 0x10;

			// 加载服务依赖
			String importService = plugin.getImportService();
			if (!TextUtils.isEmpty(importService)) {
				for (String imp : importService.split(",")) {
					SimpleBundle parentPlugin = (SimpleBundle) exportedService
							.get(imp.trim());
					// A service no bundle exports gives null, and startBundle returns at once for
					// null.
					startBundle(parentPlugin);
				}
			}

			Bundle runningBundle = framework.getSystemBundleContext()
					.loadBundle(plugin.getPackageName());
			// If the framework already holds an older build than the installed one, for example
			// after an asset upgrade, it is reloaded.
			if (runningBundle.getVersionCode() < plugin.getVersionCode()) {
				Log.i("DEX","bundle assets updated need reload " + runningBundle.getVersionCode()
								+ "->" + plugin.getVersionCode());
				framework.getSystemBundleContext().reloadBundle(
						plugin.getPackageName());
			}
			Log.i("DEX", "bundle loaded " + plugin.getPackageName());
		}
	}

	private void addExportService(SimpleBundle bundle) {
		String service = bundle.getExportService();
		if (!TextUtils.isEmpty(service)) {
			for (String src : service.trim().split(",")) {
				// A service name exported by more than one bundle maps to whichever was registered
				// last.
				exportedService.put(src.trim(), bundle);
			}
		}
	}

	/**
	 * Returns true when the import list is empty or every comma-separated name, trimmed, is
	 * exported; for example "a, b" needs both a and b registered.
	 */
	private boolean checkImportService(SimpleBundle plugin) {
		// 检查依赖
		String importService = plugin.getImportService();
		if (!TextUtils.isEmpty(importService)) {
			for (String imp : importService.split(",")) {
				SimpleBundle parentPlugin = (SimpleBundle) exportedService
						.get(imp.trim());
				if (parentPlugin == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Cold downloads are handled first so their .apk files are already in place when each asset is
	 * compared against what is on disk.
	 */
	private void installAssetsPlugin() {
		try {
			Set<String> coldPluginSet = handleColdStartPlugin();
			String srcFiles[] = context.getAssets().list("bundles");
			File dir = context.getDir("bundles", Context.MODE_PRIVATE);

			Log.i("DEX","install assets bundle");
			for (String fileName : srcFiles) {
				// Reads the bundle's plugin.properties from inside the asset zip; an unreadable
				// asset yields no package name and is skipped.
				Properties properties = getPropertiesFromAssetFile(fileName);
				String packageName = properties
						.getProperty("Bundle-PackageName");
				if (TextUtils.isEmpty(packageName)) {
					continue;
				}
				//MinSysSDK=14 //数值为sdk版本号，如果系统版本低于该字段值，则不升级到该插件。
				int minSDK=Utils.parseInt(properties.getProperty("MinSysSDK-Version"), 0);
				if(android.os.Build.VERSION.SDK_INT<minSDK){
					continue;
				}
				File temp = new File(dir, packageName + ".apk");
				File bundleFolder = new File(dir, packageName);
				// 找到对应版本,不做代码加载
				if (temp.exists() && bundleFolder.exists()
						&& !needUpdateLocalBundle(properties, bundleFolder)) {
					continue;
				}
				// 找到对应的冷插件,和新的安装版本比较
				if (coldPluginSet.remove(packageName)) {
					Properties coldProperties = getPropertiesFromApk(temp
							.getAbsolutePath());
					// The cold download is kept unless the asset has a higher versionCode;
					// otherwise the asset replaces it below.
					if (!needUpdateLocalBundle(properties, coldProperties)) {
						// 不用更新,安装冷插件
						installPlugin(temp.getAbsolutePath());
						continue;
					}

				}
				// 没有最新的插件,先删除，再安装
				if (temp.exists()) {
					boolean result = temp.delete();
					Log.i("DEX","delete bundle " + temp.getAbsolutePath() + " "
							+ result);
				}
				if (bundleFolder.exists()) {
					Utils.deleteFile(bundleFolder.getAbsolutePath());
					Log.i("DEX","delete bundle floder"
							+ bundleFolder.getAbsolutePath());
				}
				try {
					// An IOException here skips the asset entirely.
					temp.createNewFile();
				} catch (IOException e) {
					continue;
				}
				Log.i("DEX","install assets bundle " + fileName);
				try {
					Utils.copy(context.getAssets().open(
							"bundles" + File.separator + fileName), temp);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				// Installed with fromAssets=true, so loading waits for loadAutoStartBundle.
				installPlugin(temp.getAbsolutePath());
			}
			// 冷插件不在assets中,直接安装
			for (String packageName : coldPluginSet) {
				installPlugin(new File(dir, packageName + ".apk").getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 处理引导模式下载的插件,下载后的插件命名为：PackageName.apk.temp
	 */
	private Set<String> handleColdStartPlugin() {
		// Moves each downloaded *.apk.temp into place as PackageName.apk and returns the package
		// names that were moved, which installAssetsPlugin then installs.
		Set<String> set = new HashSet<String>();
		File root = context.getDir("bundles", Context.MODE_PRIVATE);
		File files[] = root.listFiles();
		for (File file : files) {
			try {
				if (!file.isDirectory()
						&& file.getName().contains(".apk.temp")) {
					Properties properties = getPropertiesFromApk(file
							.getAbsolutePath());
					String packageName = properties
							.getProperty("Bundle-PackageName");
					// A download with no package name in its plugin.properties is deleted.
					if (TextUtils.isEmpty(packageName)) {
						// not valid bundle
						file.delete();
						continue;
					}
					File bundleFile = new File(root, packageName + ".apk");
					File bundleFolder = new File(root, packageName);
					// 找到对应版本,不做代码加载
					if (bundleFile.exists() && bundleFolder.exists()
							&& !needUpdateLocalBundle(properties, bundleFolder)) {
						// 已经安装了,删除冷下载的这个
						file.delete();
						continue;
					}
					// 先删除老版本
					if (bundleFile.exists()) {
						boolean result = bundleFile.delete();
						Log.i("DEX","handleColdPlugin->delete bundle "
								+ bundleFile.getAbsolutePath() + " " + result);
					}
					if (bundleFolder.exists()) {
						Utils.deleteFile(bundleFolder.getAbsolutePath());
						Log.i("DEX","handleColdPlugin->delete bundle folder "
								+ bundleFolder.getAbsolutePath());
					}
					// 移动文件到对应的位置
					boolean copied = Utils.copy(file, bundleFile);
					// 不管是否成功,都删除下载的包
					file.delete();
					// A failed copy also removes the partial .apk, so the package is left with no
					// bundle file.
					if (!copied) {
						bundleFile.delete();
					} else {
						// 下载完成，标识当前包为冷启动
						set.add(packageName);
					}
				}
			} catch (Exception e) {
				// Any exception while handling a download deletes it, so a broken file cannot be
				// retried on every start.
				if (file != null && file.isFile()) {
					file.delete();
				}
			}

		}
		return set;
	}

	/**
	 * Extracts assets/plugin.properties from the asset zip; on IOException it returns an empty
	 * Properties.
	 */
	private Properties getPropertiesFromAssetFile(String fileName) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open(
					"bundles" + File.separator + fileName);
			if (in != null) {
				byte[] properties = Utils.getBytesFromZip(in,
						"assets/plugin.properties");
				InputStream propIn = new ByteArrayInputStream(properties);
				props.load(propIn);
				propIn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.safeClose(in);
		}
		return props;
	}

	private Properties getPropertiesFromApk(String fileName) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(new File(fileName));
			byte[] properties = Utils.getBytesFromZip(in,
					"assets/plugin.properties");
			InputStream propIn = new ByteArrayInputStream(properties);
			props.load(propIn);
			propIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.safeClose(in);
		}
		return props;
	}

	/**
	 * Returns true when the folder has no plugin.properties, which treats the bundle as not yet
	 * installed.
	 */
	private boolean needUpdateLocalBundle(Properties newProps, File bundleFolder) {
		boolean need = true;
		File installedProperties = new File(bundleFolder,
				"plugin.properties");
		if (installedProperties.exists()) {
			FileInputStream in = null;
			try {
				int newVersion = Utils.parseInt(
						newProps.getProperty("Framework-Version"),
						-1);
				// A bundle needing a newer framework or host version is never treated as an
				// update, whatever its versionCode.
				if (newVersion > FrameworkInstanceImpl.FRAMEWORK_VERSION) {
					Log.i("framework version is too low:"
							+ newProps.getProperty("Bundle-PackageName"));
					return false;
				}
				int minHostVersion = Utils.parseInt(
						newProps.getProperty("Host-Version"), -1);
				if (minHostVersion > FrameworkInstanceImpl.HOST_VERSION) {
					Log.i("hostApp version is too low:"
							+ newProps.getProperty("Bundle-PackageName"));
					return false;
				}
				newVersion = Utils.parseInt(
						newProps.getProperty("Bundle-VersionCode"), 0);
				Properties oldProps = new Properties();
				in = new FileInputStream(installedProperties);
				oldProps.load(in);
				int oldVersion = Utils.parseInt(
						oldProps.getProperty("Bundle-VersionCode"), 0);

				// Missing versionCodes parse to 0. Example: new 7 vs old 5 gives true, and equal
				// codes give false.
				need = newVersion > oldVersion;
			} catch (IOException e) {
				e.printStackTrace();
				// A read error keeps the installed copy.
				need = false;
			} finally {
				Utils.safeClose(in);
			}
		}
		return need;
	}

	/**
	 * Same framework, host and versionCode checks as the folder version above, but compares
	 * against properties already loaded from an apk.
	 */
	private boolean needUpdateLocalBundle(Properties newProps, Properties oldProps) {
		boolean need = false;
		int newVersion = Utils.parseInt(
				newProps.getProperty("Framework-Version"),
				-1);
		if (newVersion > FrameworkInstanceImpl.FRAMEWORK_VERSION) {
			Log.i("framework version is too low:"
					+ newProps.getProperty("Bundle-PackageName"));
			return false;
		}
		int minHostVersion = Utils.parseInt(newProps.getProperty("Host-Version"),-1);
		if (minHostVersion > FrameworkInstanceImpl.HOST_VERSION) {
			Log.i("hostApp version is too low:"
					+ newProps.getProperty("Bundle-PackageName"));
			return false;
		}
		newVersion = Utils.parseInt(
				newProps.getProperty("Bundle-VersionCode"), 0);

		int oldVersion = Utils.parseInt(
				oldProps.getProperty("Bundle-VersionCode"), 0);

		need = newVersion > oldVersion;
		return need;
	}
	/**
	 * State 2 records the bundle's crc32 in plugin.cfg and marks both the installed and remote
	 * entries; state 1 removes the record and marks them 1. Any other value only commits, and
	 * nothing happens if the package is not installed.
	 */
	private void updatePluginState(String packageName, int state) {
		Bundle bundle = installedPlugins.get(packageName);
		Bundle remote = remotePlugins.get(packageName);
		if (bundle != null) {
			if (state == 2) {
				fileProperties.setProperty(packageName,
						String.valueOf(((SimpleBundle) bundle).crc32));
				((SimpleBundle) bundle).state = 2;
				if (remote != null)
					((SimpleBundle) remote).state = 2;
			} else if (state == 1) {
				fileProperties.removeProperty(packageName);
				((SimpleBundle) bundle).state = 1;
				if (remote != null)
					((SimpleBundle) remote).state = 1;
			}
			fileProperties.commit();
		}
	}
}
