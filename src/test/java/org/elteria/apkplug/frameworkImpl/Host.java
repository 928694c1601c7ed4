package org.elteria.apkplug.frameworkImpl;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.osgi.framework.BundleContext;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.elteria.apkplug.framework.FrameworkFactory;

/**
 * The host's part in the tests: boots the framework as a host app does, then runs what start runs
 * past the framework.jar check, which holds here.
 */
public class Host {

	public static final String PLUGIN = "org.elteria.apkplug.testplugin";

	public static FrameworkInstanceImpl framework;

	/**
	 * Runs what start skips when framework.jar is refused: a fresh BundleFactory started on the
	 * application.
	 */
	public static FrameworkInstanceImpl boot() {
		Application app = RuntimeEnvironment.getApplication();
		framework = (FrameworkInstanceImpl) FrameworkFactory.getInstance().start(app);
		framework.bundlesManager = new BundleFactory();
		framework.bundlesManager.start(app, false);
		return framework;
	}

	/** Stops the bundles and puts the original instrumentation back. */
	public static void shutdown() {
		// A boot that failed before bundlesManager was set leaves nothing to stop.
		if (framework != null && framework.bundlesManager != null) {
			framework.bundlesManager.shutdown();
		}
		framework = null;
	}

	public static BundleContext systemContext() {
		return framework.getSystemBundleContext();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The test plugin APK of the given version (1 or 2), as the build made it. */
	public static File pluginApk(int version) throws Exception {
		// Copied to a real file, since JarFile and the bundles directory need a path, not a class
		// path resource.
		File apk = File.createTempFile("plugin-v" + version, ".apk");
		try (InputStream in = Host.class.getResourceAsStream("/plugin/plugin-v" + version + ".apk")) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return apk;
	}

	/** A host and its plugins are signed with one key: give the host the plugin signer's certificate. */
	public static void signHostAsPlugin() throws Exception {
		try (JarFile jar = new JarFile(pluginApk(1))) {
			JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
			// A jar entry must be read to its end before getCertificates returns anything.
			jar.getInputStream(entry).readAllBytes();
			// Only the first certificate of the plugin becomes the host's single signature.
			Signature signature = new Signature(entry.getCertificates()[0].getEncoded());
			Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
					new Signature[] { signature };
		}
	}

	/** Puts a plugin in place as an installed one: bundles/<pkg>.apk and bundles/<pkg>/plugin.properties. */
	public static Properties installPlugin(String packageName, int version, Properties extra) throws Exception {
		File bundles = app().getDir("bundles", Context.MODE_PRIVATE);
		File apk = pluginApk(version);
		Files.copy(apk.toPath(), new File(bundles, packageName + ".apk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Properties props = new Properties();
		try (JarFile jar = new JarFile(apk)) {
			// Starts from the APK's own plugin.properties, so the headers match the packaged
			// plugin.
			props.load(jar.getInputStream(jar.getJarEntry("assets/plugin.properties")));
		}
		// Set before extra is merged, so extra can override any header, this one included.
		props.setProperty("Bundle-PackageName", packageName);
		if (extra != null) {
			props.putAll(extra);
		}
		File folder = new File(bundles, packageName);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "plugin.properties"))) {
			props.store(out, null);
		}
		return props;
	}

	/** Runs the main looper until the condition holds, ten seconds at most. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms, idling the main looper so posted callbacks run; the final assert
		// fails the test on timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
