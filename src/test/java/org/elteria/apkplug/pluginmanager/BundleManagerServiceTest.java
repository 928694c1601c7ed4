/*
 * Tests the plugin manager service end to end under Robolectric: booting the framework, init with
 * a host context, refreshing a remote plugin list, downloading and installing updates, cold-start
 * downloads and uninstalling, plus the Installer on its own. A PluginServer serves the list and
 * the plugin apks, and the app's private "bundles" directory holds what the tests inspect:
 * installed apks, extracted plugin directories, plugin.cfg and .apk.temp downloads. Most tests
 * must call bootAndInit before refresh, and refresh before install, since install looks the entry
 * up with getBundleInfo. The onFinish codes the tests wait for are 1 when an init or a plugin
 * install finishes, 2 for a finished refresh, 3 for a cold-startup download, and -1, -3 and -4 for
 * a missing package, a cancel and a server error.
 */
package org.elteria.apkplug.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.elteria.apkplug.frameworkImpl.FrameworkInstanceImpl;
import org.elteria.apkplug.frameworkImpl.Host;
import org.elteria.apkplug.frameworkImpl.PluginServer;
import org.elteria.apkplug.service.AsyncEventListener;
import org.elteria.apkplug.service.BundleManagerService;
import org.elteria.apkplug.service.Cancelable;
import org.elteria.apkplug.testplugin.PluginActivator;
import org.elteria.apkplug.util.FileProperties;
import org.elteria.apkplug.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerServiceTest {

	static final String PLUGIN = Host.PLUGIN;

	/**
	 * Callbacks append to these lists while the wait predicates read them; copy-on-write lists let
	 * both happen without ConcurrentModificationException.
	 */
	static class Recorder implements AsyncEventListener {
		final List<Integer> finished = new CopyOnWriteArrayList<Integer>();
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();

		@Override
		public void onFinish(int status) {
			finished.add(status);
		}

		@Override
		public void onProgress(int progress, int total) {
			this.progress.add(progress);
		}
	}

	PluginServer server;
	BundleManagerService manager;
	File bundles;

	@Before
	public void setUp() throws Exception {
		// Setup only stages state; each test boots on its own, so files placed in bundles before
		// bootAndInit are seen by init.
		Host.signHostAsPlugin();
		server = new PluginServer();
		bundles = Host.app().getDir("bundles", Context.MODE_PRIVATE);
		// The activator's fields are static and outlive a test, so they are cleared to keep one
		// test's start or stop from satisfying another's asserts.
		PluginActivator.started = null;
		PluginActivator.stopped = null;
	}

	@After
	public void tearDown() {
		server.stop();
		Host.shutdown();
	}

	void bootAndInit() throws Exception {
		bootAndInit(Host.app());
	}

	/** Boots the framework and runs the plugin manager's init, with the host's context, to its onFinish(1). */
	void bootAndInit(Context host) throws Exception {
		Host.boot();
		BundleContext system = Host.systemContext();
		// The manager is looked up in the system context's registry under its interface name.
		manager = (BundleManagerService) system.getService(system.getServiceReference(BundleManagerService.class.getName()));
		Recorder init = new Recorder();
		manager.init(host, init);
		Host.idleUntil(() -> init.finished.contains(1));
	}

	/**
	 * Builds one auto-starting list entry; more is appended raw and must begin with a comma. The
	 * URL caps at version 2, so entry(PLUGIN, 3, "") gives VersionCode "3" and Version "1.3" but
	 * still points at /plugin-v2.apk.
	 */
	String entry(String pkg, int version, String more) {
		return "{\"Bundle-PackageName\":\"" + pkg + "\",\"Bundle-VersionCode\":\"" + version
				+ "\",\"Bundle-Version\":\"1." + version + "\",\"Bundle-AutoStartup\":\"true\",\"Bundle-UpdateUrl\":\""
				+ server.url("/plugin-v" + Math.min(version, 2) + ".apk") + "\"" + more + "}";
	}

	Recorder refresh(String... entries) throws Exception {
		// The served list replaces any earlier one, and the wait ends at the refresh's
		// onFinish(2).
		server.json = "[" + String.join(",", entries) + "]";
		Recorder listener = new Recorder();
		manager.refreshRemoteBundleInfo(server.url("/plugins.json"), listener);
		Host.idleUntil(() -> listener.finished.contains(2));
		return listener;
	}

	/** Installs the remote bundle of that package and waits for the given onFinish status. */
	Recorder install(String pkg, int status) throws Exception {
		Recorder listener = new Recorder();
		manager.installRemoteBundlePackage(manager.getBundleInfo(pkg), listener);
		Host.idleUntil(() -> listener.finished.contains(status));
		return listener;
	}

	/** The last broadcast sent with the given action, or null. */
	Intent broadcast(String action) {
		// Keeps scanning after a match, so the latest of several matching broadcasts wins.
		Intent found = null;
		for (Intent intent : Shadows.shadowOf(Host.app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** How many of this process's open files are the given one. */
	static long openHandles(File file) throws Exception {
		// The real path is compared because each /proc/self/fd entry links to a resolved path; an
		// entry that cannot be read counts as no match.
		Path path = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return path.equals(Files.readSymbolicLink(fd));
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	Properties pluginCfg() {
		// plugin.cfg is keyed by package name, as the containsKey checks use it.
		return FileProperties.loadProperties(new File(bundles, "plugin.cfg"));
	}

	@Test
	public void initInstallsAndStartsThePluginInTheHostAssets() throws Exception {
		bootAndInit();
		assertTrue(new File(bundles, PLUGIN + ".apk").exists());
		assertTrue(new File(bundles, PLUGIN + "/plugin.properties").exists());
		assertTrue(manager.isInstalled(PLUGIN));
		assertTrue(manager.isBootCompleted());
		Bundle running = Host.systemContext().findBundle(PLUGIN);
		assertEquals(16, running.getState());
		// The context handed to the activator's onStart must be the running bundle's own.
		assertSame(running.getBundleContext(), PluginActivator.started);
		assertNotNull(broadcast("org.elteria.apkplugin.INTENT_ACTION_BOOT_COMPLETED"));
		assertEquals(1, manager.getInstalledBundles().length);
		// The plugin shipped in the host assets is version 1; later tests compare other versions
		// against it.
		assertEquals(1, manager.getInstalledBundles()[0].getVersionCode());
		assertTrue(pluginCfg().containsKey(PLUGIN));
	}

	@Test
	public void aSecondInitKeepsTheInstalledPluginAndDropsACfgEntryWithAnotherCrc() throws Exception {
		bootAndInit();
		File props = new File(bundles, PLUGIN + "/plugin.properties");
		// An appended marker shows whether the second init rewrites the extracted properties file;
		// if it survives, the file was left alone.
		Files.write(props.toPath(), "Marker=kept\n".getBytes(), StandardOpenOption.APPEND);
		Properties cfg = pluginCfg();
		// Overwrites the plugin's plugin.cfg value with a different one; the second init is
		// expected to drop that entry but keep the plugin installed.
		cfg.setProperty(PLUGIN, "1234");
		try (FileOutputStream out = new FileOutputStream(new File(bundles, "plugin.cfg"))) {
			cfg.store(out, null);
		}
		Host.shutdown();
		bootAndInit();
		assertTrue(new String(Files.readAllBytes(props.toPath())).contains("Marker=kept"));
		assertTrue(manager.isInstalled(PLUGIN));
		assertFalse(pluginCfg().containsKey(PLUGIN));
	}

	@Test
	public void anOlderAssetDoesNotReplaceTheInstalledPlugin() throws Exception {
		// Version 2 is installed before boot; init must not replace it with the version-1 asset.
		Host.installPlugin(PLUGIN, 2, null);
		bootAndInit();
		assertEquals(2, manager.getBundleInfo(PLUGIN).getVersionCode());
		assertEquals(2, Host.systemContext().findBundle(PLUGIN).getVersionCode());
	}

	@Test
	public void aColdStartDownloadIsInstalledAtTheNextInit() throws Exception {
		// A leftover .apk.temp is what a cold-startup download leaves; init is expected to install
		// it over the asset and delete it.
		Files.copy(Host.pluginApk(2).toPath(), new File(bundles, PLUGIN + ".apk.temp").toPath());
		bootAndInit();
		assertFalse(new File(bundles, PLUGIN + ".apk.temp").exists());
		assertEquals(2, manager.getBundleInfo(PLUGIN).getVersionCode());
		assertEquals(2, Host.systemContext().findBundle(PLUGIN).getVersionCode());
	}

	@Test
	public void aColdStartDownloadOfAPluginNotInTheAssetsIsInstalled() throws Exception {
		Files.copy(Host.pluginApk(2).toPath(), new File(bundles, PLUGIN + ".apk.temp").toPath());
		// The wrapped context's assets are the system's, which hold no plugin, so the .apk.temp is
		// the only source.
		bootAndInit(new ContextWrapper(Host.app()) {
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		});
		assertTrue(manager.isInstalled(PLUGIN));
		assertEquals(2, Host.systemContext().findBundle(PLUGIN).getVersionCode());
	}

	@Test
	public void theInstallerLeavesTheApkClosedAndFailsWhenItCannotExtract() throws Exception {
		Installer installer = new Installer();
		installer.sigature = Utils.getPackageSignature(Host.app(), Host.app().getPackageName());
		File apk = new File(bundles, PLUGIN + ".apk");
		Files.copy(Host.pluginApk(1).toPath(), apk.toPath());
		// A successful install returns non-null; after it and an unZip of the same file, no
		// descriptor may still point at the apk.
		assertNotNull(installer.install(Host.app(), apk.getAbsolutePath()));
		Utils.unZip(apk.getAbsolutePath(), new File(bundles, "unzipped").getAbsolutePath());
		assertEquals(0, openHandles(apk));

		File props = new File(bundles, PLUGIN + "/plugin.properties");
		// Turning plugin.properties into a directory makes extraction fail; install must then
		// return null and remove the plugin directory.
		props.delete();
		props.mkdirs();
		assertNull(installer.install(Host.app(), apk.getAbsolutePath()));
		assertFalse(new File(bundles, PLUGIN).exists());
	}

	@Test
	public void pluginsThatImportAServiceStartAfterItsExporter() throws Exception {
		Properties importer = new Properties();
		importer.setProperty("Import-Service", "org.elteria.apkplug.testplugin.Greeting");
		importer.setProperty("Export-Service", "");
		importer.setProperty("Bundle-Activator", "");
		// Named so that it comes first in the plugin manager's map of installed plugins.
		Host.installPlugin("org.elteria.apkplug.consumer", 1, importer);
		bootAndInit();
		List<String> order = Arrays.stream(Host.systemContext().getBundles()).map(Bundle::getPackageName)
				.collect(Collectors.toList());
		assertTrue(order.indexOf(PLUGIN) >= 0);
		// The exporter, whose activator registers Greeting, must come before the importer in
		// getBundles, which the test takes as start order.
		assertTrue(order.indexOf(PLUGIN) < order.indexOf("org.elteria.apkplug.consumer"));
	}

	@Test
	public void theRemoteListBecomesBundles() throws Exception {
		bootAndInit();
		// Five entries: an update of the installed plugin, a new plugin, one needing a newer
		// framework, one needing host version 99, and one named framework. Only the first two are
		// expected to become plugins.
		refresh(entry(PLUGIN, 3, ""),
				entry("org.remote.fresh", 1, ""),
				entry("org.remote.newframework", 1, ",\"Framework-Version\":\"" + (FrameworkInstanceImpl.FRAMEWORK_VERSION + 1) + "\""),
				entry("org.remote.newhost", 1, ",\"Host-Version\":\"99\""),
				entry("framework", 9, ""));
		assertEquals(2, manager.getAllPlugin().size());
		assertNull(manager.getBundleInfo("org.remote.newframework"));
		assertNull(manager.getBundleInfo("org.remote.newhost"));
		Bundle update = manager.getBundleInfo(PLUGIN);
		assertEquals(3, update.getVersionCode());
		// Only bit 8 of the state is checked, and it must be set on both the remote update and the
		// installed bundle.
		assertEquals(8, update.getState() & 8);
		assertEquals(8, manager.getInstalledBundles()[0].getState() & 8);
		Bundle[] all = manager.getAllBundles();
		assertEquals(2, all.length);
		// getAllBundles lists the not-yet-installed plugin before the installed one.
		assertEquals("org.remote.fresh", all[0].getPackageName());
		assertEquals(PLUGIN, all[1].getPackageName());
		assertFalse(manager.isInstalled("org.remote.fresh"));
	}

	@Test
	public void aRemoteEntryWithoutAPackageNameLeavesTheQueriesWorking() throws Exception {
		bootAndInit();
		// An entry with no Bundle-PackageName must not break getAllBundles, which still counts
		// two.
		refresh("{\"Bundle-VersionCode\":\"1\"}");
		assertEquals(2, manager.getAllBundles().length);
	}

	@Test
	public void installLevelTwoInstallsAtOnceAndLevelOneOnWifi() throws Exception {
		bootAndInit();
		// Uninstalled first so the level-1 entry is a fresh install.
		manager.unInstallPlugin(PLUGIN);
		Recorder mobile = refresh(entry(PLUGIN, 2, ",\"Bundle-InstallLevel\":\"1\""));
		// The sleep and idle give a background install time to happen, so isInstalled shows none
		// did and the listener saw only 2.
		Thread.sleep(300);
		Host.idleUntil(() -> true);
		assertFalse(manager.isInstalled(PLUGIN));
		assertEquals(Arrays.asList(2), mobile.finished);

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi reported as connected, the same level-1 entry installs and the refresh
		// listener also gets onFinish(1).
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Recorder wifi = refresh(entry(PLUGIN, 2, ",\"Bundle-InstallLevel\":\"1\""));
		Host.idleUntil(() -> wifi.finished.contains(1));
		assertTrue(manager.isInstalled(PLUGIN));

		manager.unInstallPlugin(PLUGIN);
		// There is no active network at all, yet level 2 still installs.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Recorder always = refresh(entry(PLUGIN, 2, ",\"Bundle-InstallLevel\":\"2\""));
		Host.idleUntil(() -> always.finished.contains(1));
		assertEquals(2, Host.systemContext().findBundle(PLUGIN).getVersionCode());
	}

	@Test
	public void aServerErrorEndsTheRefreshWithMinusFour() throws Exception {
		bootAndInit();
		Recorder listener = new Recorder();
		manager.refreshRemoteBundleInfo(server.url("/error"), listener);
		Host.idleUntil(() -> listener.finished.contains(-4));
	}

	@Test
	public void theFramework20EntryDownloadsFrameworkJar() throws Exception {
		bootAndInit();
		// An entry named framework2.0, one version above FRAMEWORK_VERSION, is expected to
		// download framework.jar into the core directory, set needReBoot and stay out of
		// getAllPlugin.
		String framework = "{\"Bundle-PackageName\":\"framework2.0\",\"Bundle-Version\":\"" + FrameworkInstanceImpl.MAIN_VERSION
				+ ".9\",\"Bundle-VersionCode\":\"" + (FrameworkInstanceImpl.FRAMEWORK_VERSION + 1)
				+ "\",\"Bundle-UpdateUrl\":\"" + server.url("/framework.jar") + "\"}";
		refresh(framework);
		File jar = new File(Host.app().getDir("core", Context.MODE_PRIVATE), "framework.jar");
		Host.idleUntil(() -> Host.framework.needReBoot);
		assertTrue(jar.length() > 0);
		assertTrue(manager.getAllPlugin().isEmpty());
	}

	@Test
	public void aRemoteUpdateIsDownloadedInstalledAndReloaded() throws Exception {
		bootAndInit();
		refresh(entry(PLUGIN, 2, ""));
		// Waits for onFinish(1); progress calls must have come before it.
		Recorder listener = install(PLUGIN, 1);
		assertFalse(listener.progress.isEmpty());
		Intent installed = broadcast("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_INSTALLED");
		assertEquals(PLUGIN, installed.getStringExtra("Bundle-PackageName"));
		// The installed broadcast names the package and flags this as an update.
		assertTrue(installed.getBooleanExtra("update", false));
		assertEquals(2, Host.systemContext().findBundle(PLUGIN).getVersionCode());
		assertEquals(2, manager.getInstalledBundles()[0].getVersionCode());
		assertFalse(new File(bundles, PLUGIN + ".apk.temp").exists());
	}

	@Test
	public void aColdStartupPluginIsKeptForTheNextBoot() throws Exception {
		bootAndInit();
		// A cold-startup update ends with 3: the download stays as .apk.temp for the next boot and
		// version 1 keeps running.
		refresh(entry(PLUGIN, 2, ",\"Bundle-ColdStartup\":\"true\""));
		install(PLUGIN, 3);
		assertTrue(new File(bundles, PLUGIN + ".apk.temp").exists());
		assertEquals(1, Host.systemContext().findBundle(PLUGIN).getVersionCode());
		assertTrue(manager.getAllPlugin().isEmpty());
	}

	@Test
	public void aMissingPackageFailsWithMinusOne() throws Exception {
		bootAndInit();
		// Only the URL is changed, to a path the server does not serve.
		refresh(entry("org.remote.fresh", 1, "").replace("/plugin-v1.apk", "/missing.apk"));
		install("org.remote.fresh", -1);
		assertFalse(new File(bundles, "org.remote.fresh.apk.temp").exists());
		assertFalse(manager.isInstalled("org.remote.fresh"));
	}

	@Test
	public void aCanceledDownloadEndsWithMinusThreeAndLeavesNoTempFile() throws Exception {
		bootAndInit();
		// /slow.apk is held by the server until its release latch counts down, so the cancel lands
		// mid-download.
		refresh(entry(PLUGIN, 2, "").replace("/plugin-v2.apk", "/slow.apk"));
		Recorder listener = new Recorder();
		Cancelable request = manager.installRemoteBundlePackage(manager.getBundleInfo(PLUGIN), listener);
		request.cancel();
		Host.idleUntil(() -> listener.finished.contains(-3));
		// After the release, the sleep and idle let any late callback run; the listener must still
		// hold only -3.
		server.release.countDown();
		Thread.sleep(500);
		Host.idleUntil(() -> true);
		assertEquals(Arrays.asList(-3), listener.finished);
		assertFalse(new File(bundles, PLUGIN + ".apk.temp").exists());
		assertEquals(1, Host.systemContext().findBundle(PLUGIN).getVersionCode());
	}

	@Test
	public void unInstallStopsThePluginAndRemovesItsFiles() throws Exception {
		bootAndInit();
		Bundle running = Host.systemContext().findBundle(PLUGIN);
		assertTrue(manager.unInstallPlugin(PLUGIN));
		// Uninstall must call the activator's onStop with the same context onStart had, then
		// remove the bundle, its apk, its directory and its plugin.cfg entry.
		assertSame(running.getBundleContext(), PluginActivator.stopped);
		assertNull(Host.systemContext().findBundle(PLUGIN));
		assertFalse(new File(bundles, PLUGIN + ".apk").exists());
		assertFalse(new File(bundles, PLUGIN).exists());
		assertFalse(pluginCfg().containsKey(PLUGIN));
		assertFalse(manager.isInstalled(PLUGIN));
		assertNotNull(broadcast("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_UNINSTALLED"));
	}
}
