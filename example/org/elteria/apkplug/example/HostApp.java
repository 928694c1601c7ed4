package org.elteria.apkplug.example;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.framework.FrameworkInstance;

/**
 * The example host: what a host app's Application does when it starts, run under Robolectric as
 * the Android host, with the library's manifest as the host's (mvn -Pexample test).
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

	@Test
	public void onCreate() {
		Context context = RuntimeEnvironment.getApplication().getApplicationContext();
		FrameworkInstance framework = FrameworkFactory.getInstance().start(context);
		BundleContext system = framework.getSystemBundleContext();
		// A null system context means start stopped before the system bundle ran; the report then
		// checks framework.jar in the app's private core directory.
		if (system != null) {
			System.out.println("HostApp: the framework runs; system bundle " + system.getBundle().getPackageName());
		} else {
			// Whether the file exists tells a refused signature from a missing jar.
			File jar = new File(context.getDir("core", Context.MODE_PRIVATE), "framework.jar");
			System.out.println("HostApp: the framework is not running: start stopped at the signature check of "
					+ jar.getName() + ", which must be vendor-signed (" + (jar.exists() ? "signature refused" : "none at " + jar) + ")");
		}
	}
}
