package org.elteria.apkplug.framework;

import android.content.Context;

import org.elteria.apkplug.frameworkImpl.FrameworkInstanceImpl;

/**
 * Creates the framework and keeps the one instance that the library's classes read back.
 */
public class FrameworkFactory {

	private static FrameworkFactory instance;

	private FrameworkInstance framework;

	/**
	 * Creates the single factory lazily; synchronized so concurrent first calls share one.
	 */
	public static synchronized FrameworkFactory getInstance() {
		if (instance == null) {
			instance = new FrameworkFactory();
		}
		return instance;
	}

	/**
	 * null until start is first called; each start replaces it.
	 */
	public FrameworkInstance getFramework() {
		return framework;
	}

	/**
	 * The framework is kept before it starts, since the classes it starts read it back.
	 */
	public FrameworkInstance start(Context context) {
		FrameworkInstanceImpl framework = new FrameworkInstanceImpl();
		this.framework = framework;
		framework.start(context);
		return framework;
	}
}
