/*
 * Tests the life of a plugin bundle: loading from its APK and plugin.properties, activator start
 * and stop, reload, removal of services and exports, default themes, and class sharing through
 * Import-Service. setUp clears the test activator's static started and stopped records, which show
 * which bundle context the activator received.
 */
package org.elteria.apkplug.frameworkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.elteria.apkplug.testplugin.Greeting;
import org.elteria.apkplug.testplugin.PluginActivator;
import org.elteria.apkplug.util.PluginContext;

@RunWith(RobolectricTestRunner.class)
public class PluginBundleTest {

	BundleContext system;

	@Before
	public void setUp() {
		system = Host.boot().getSystemBundleContext();
		// These statics outlive a test, so they are cleared before each one.
		PluginActivator.started = null;
		PluginActivator.stopped = null;
	}

	@After
	public void tearDown() {
		Host.shutdown();
	}

	@Test
	public void loadBundleRunsAnInstalledPlugin() throws Exception {
		Host.installPlugin(Host.PLUGIN, 2, null);
		Bundle bundle = system.loadBundle(Host.PLUGIN);
		// Version 2 of the test plugin carries version code 2 and version name 1.2.
		assertEquals(2, bundle.getVersionCode());
		assertEquals("1.2", bundle.getVersion());
		assertEquals("Test Plugin", bundle.getHeaders().get("Bundle-Name"));
		// Without Bundle-AutoStartup set to false, loading also starts the bundle (16 = started).
		assertEquals(16, bundle.getState());
		assertSame(bundle.getBundleContext(), PluginActivator.started);
		assertNotNull(system.getService(system.getServiceReference(Greeting.class.getName())));
		PluginContext context = (PluginContext) bundle.getBundleContext().getAPKContext();
		assertNotSame(Host.app().getResources(), context.getResources());
		Properties props = new Properties();
		// Assets come from the plugin APK: its plugin.properties holds version code 2.
		props.load(context.getAssets().open("plugin.properties"));
		assertEquals("2", props.getProperty("Bundle-VersionCode"));
		assertNotNull(context.getTheme());
		assertSame(bundle, system.findBundle(Host.PLUGIN));
		assertTrue(Arrays.asList(system.getBundles()).contains(bundle));
		// Loading a package already loaded returns the same bundle, not a new one.
		assertSame(bundle, system.loadBundle(Host.PLUGIN));
	}

	@Test
	public void aPluginWithoutItsApkOrFolderIsNotLoaded() throws Exception {
		Host.installPlugin(Host.PLUGIN, 1, null);
		File bundles = Host.app().getDir("bundles", 0);
		// Either missing piece makes loadBundle return null: first the folder with
		// plugin.properties goes, then the APK as well.
		new File(new File(bundles, Host.PLUGIN), "plugin.properties").delete();
		new File(bundles, Host.PLUGIN).delete();
		assertNull(system.loadBundle(Host.PLUGIN));
		new File(bundles, Host.PLUGIN + ".apk").delete();
		assertNull(system.loadBundle(Host.PLUGIN));
		// A failed load leaves nothing under the package name.
		assertNull(system.findBundle(Host.PLUGIN));
	}

	@Test
	public void withoutAutoStartupTheActivatorWaitsForStart() throws Exception {
		Properties manual = new Properties();
		manual.setProperty("Bundle-AutoStartup", "false");
		Host.installPlugin(Host.PLUGIN, 1, manual);
		Bundle bundle = system.loadBundle(Host.PLUGIN);
		// Bundle-AutoStartup=false leaves the activator uncalled and the bundle at 32, stopped,
		// until start().
		assertNull(PluginActivator.started);
		assertEquals(32, bundle.getState());
		bundle.start();
		assertSame(bundle.getBundleContext(), PluginActivator.started);
	}

	@Test
	public void aBundleWhoseActivatorFailsIsNotActive() throws Exception {
		Properties missing = new Properties();
		missing.setProperty("Bundle-Activator", "org.elteria.apkplug.testplugin.NoSuchActivator");
		Host.installPlugin(Host.PLUGIN, 1, missing);
		// An activator class that cannot be loaded leaves the bundle loaded but stopped (32).
		assertEquals(32, system.loadBundle(Host.PLUGIN).getState());
	}

	@Test
	public void aPluginWithoutAThemeGetsTheSystemDefaultOfItsTarget() {
		// With no theme (0), target SDK 23 gets Theme_DeviceDefault and 24 the light theme with
		// dark action bar.
		assertEquals(android.R.style.Theme_DeviceDefault, PluginContext.selectDefaultTheme(0, 23));
		assertEquals(android.R.style.Theme_DeviceDefault_Light_DarkActionBar, PluginContext.selectDefaultTheme(0, 24));
	}

	@Test
	public void reloadStopsTheOldBundleAndLoadsItAnew() throws Exception {
		Host.installPlugin(Host.PLUGIN, 1, null);
		Bundle old = system.loadBundle(Host.PLUGIN);
		Host.installPlugin(Host.PLUGIN, 2, null);
		Bundle reloaded = system.reloadBundle(Host.PLUGIN);
		// reloadBundle calls the old activator's stop, then loads the new APK as a separate bundle
		// object.
		assertSame(old.getBundleContext(), PluginActivator.stopped);
		assertNotSame(old, reloaded);
		assertEquals(2, reloaded.getVersionCode());
		assertSame(reloaded, system.findBundle(Host.PLUGIN));
		// Only one bundle with that package name stays listed.
		assertEquals(1, Arrays.stream(system.getBundles()).filter(b -> Host.PLUGIN.equals(b.getPackageName())).count());
	}

	@Test
	public void stopRemovesTheBundlesServicesAndExports() throws Exception {
		Host.installPlugin(Host.PLUGIN, 1, null);
		Bundle bundle = system.loadBundle(Host.PLUGIN);
		BundleFactory factory = Host.framework.bundlesManager;
		// Loading records Greeting as exported, with this bundle as owner.
		assertSame(bundle, factory.exportedService.get(Greeting.class.getName()).getOwner());
		// Stopping undoes the start: activator stop, state 32, and the Greeting service, its
		// export and the findBundle entry all gone.
		bundle.stop();
		assertSame(bundle.getBundleContext(), PluginActivator.stopped);
		assertEquals(32, bundle.getState());
		assertNull(system.getServiceReference(Greeting.class.getName()));
		assertNull(factory.exportedService.get(Greeting.class.getName()));
		assertNull(system.findBundle(Host.PLUGIN));
	}

	@Test
	public void anImportedClassComesFromTheExportingBundle() throws Exception {
		Host.installPlugin(Host.PLUGIN, 1, null);
		Properties importer = new Properties();
		// The importer runs alone and imports an unknown name plus Greeting, exporting nothing and
		// with no activator.
		importer.setProperty("Bundle-AloneMode", "true");
		importer.setProperty("Import-Service", "org.elteria.apkplug.testplugin.Other, " + Greeting.class.getName());
		importer.setProperty("Export-Service", "");
		importer.setProperty("Bundle-Activator", "");
		Host.installPlugin("org.elteria.apkplug.importer", 1, importer);
		Bundle exporter = system.loadBundle(Host.PLUGIN);
		Bundle client = system.loadBundle("org.elteria.apkplug.importer");
		// Alone, the importer's own lookup goes to the system class loader, which would give
		// another Greeting class than the exporter's.
		assertNotSame(Greeting.class, ClassLoader.getSystemClassLoader().loadClass(Greeting.class.getName()));
		// Greeting through the importer's loader must be the exporter's class, which is also the
		// class this test sees.
		assertSame(exporter.getClassLoader().loadClass(Greeting.class.getName()),
				client.getClassLoader().loadClass(Greeting.class.getName()));
		assertSame(Greeting.class, client.getClassLoader().loadClass(Greeting.class.getName()));
	}
}
