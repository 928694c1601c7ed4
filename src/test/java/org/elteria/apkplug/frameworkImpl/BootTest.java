/*
 * Checks framework start-up under Robolectric. A plain start halts before any system bundle
 * exists, while Host.boot, which runs the later stage directly, gives an active system bundle with
 * its three services registered and both host tag activities known. Also checks how the
 * hostVersionCode property sets the static HOST_VERSION.
 */
package org.elteria.apkplug.frameworkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.framework.PluginActivity;
import org.elteria.apkplug.framework.PropertyInstance;
import org.elteria.apkplug.framework.PluginNormalThemeActivity;
import org.elteria.apkplug.service.BundleCacheService;
import org.elteria.apkplug.service.BundleManagerService;
import org.elteria.apkplug.service.StartActivityService;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	/**
	 * Runs after each test so no started bundles or swapped instrumentation leak into the next
	 * one.
	 */
	@After
	public void tearDown() {
		Host.shutdown();
	}

	@Test
	public void startStopsAtTheFrameworkJarCheck() {
		FrameworkInstanceImpl f = (FrameworkInstanceImpl) FrameworkFactory.getInstance().start(Host.app());
		// With the framework.jar check failing, no system bundle is made, so its context is null
		// too.
		assertNull(f.getSystemBundle());
		assertNull(f.getSystemBundleContext());
		// The test expects this start to leave HOST_VERSION at 1.
		assertEquals(1, FrameworkInstanceImpl.HOST_VERSION);
	}

	@Test
	public void behindTheCheckTheSystemBundleRunsWithItsServices() {
		FrameworkInstanceImpl f = Host.boot();
		BundleContext context = f.getSystemBundleContext();
		// 16 is the started state.
		assertEquals(16, f.getSystemBundle().getState());
		assertEquals("org.elteria.framework.SystemBundle", f.getSystemBundle().getPackageName());
		assertTrue(context.getService(context.getServiceReference(StartActivityService.class.getName())) instanceof StartActivityServiceImpl);
		assertTrue(context.getService(context.getServiceReference(BundleManagerService.class.getName())) instanceof BundleManagerService);
		assertTrue(context.getService(context.getServiceReference(BundleCacheService.class.getName())) instanceof BundleCacheServiceImpl);
		assertTrue(TagActivityManager.getInstance().isTagActivity(PluginActivity.class.getName()));
		assertTrue(TagActivityManager.getInstance().isTagActivity(PluginNormalThemeActivity.class.getName()));
		// The boot must leave an instrumentation object in the bundle factory.
		assertNotNull(f.bundlesManager.instrumentation);
	}

	@Test
	public void theHostsHostVersionCodeReplacesItsManifestVersion() {
		FrameworkInstanceImpl f = Host.boot();
		// A numeric hostVersionCode is parsed into HOST_VERSION: "12" gives 12.
		f.setPropertyInstance(hostVersion("12"));
		assertEquals(12, FrameworkInstanceImpl.HOST_VERSION);
		// A non-number and a missing value are both ignored, so the earlier 12 stays.
		f.setPropertyInstance(hostVersion("twelve"));
		f.setPropertyInstance(hostVersion(null));
		assertEquals(12, FrameworkInstanceImpl.HOST_VERSION);
	}

	/**
	 * Settings that answer only hostVersionCode and start no bundles.
	 */
	static PropertyInstance hostVersion(final String version) {
		return new PropertyInstance() {
			@Override
			public String getProperty(String key) {
				return "hostVersionCode".equals(key) ? version : null;
			}

			@Override
			public String[] AutoStart() {
				return new String[0];
			}
		};
	}
}
