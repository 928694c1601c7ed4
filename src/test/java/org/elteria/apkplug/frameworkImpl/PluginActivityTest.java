/*
 * Tests how plugin activities are launched and run. Each test boots the framework and loads
 * version 1 of the test plugin. StartActivityService rewrites an intent to a host tag activity,
 * with a category naming the plugin class, and the PluginInstrumentation on the main thread builds
 * the real plugin activity from it. Further tests cover the activity stack, launch-mode flags, tag
 * choice by theme, activity-group children and the one-shot state cache.
 */
package org.elteria.apkplug.frameworkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.elteria.apkplug.framework.PluginActivity;
import org.elteria.apkplug.framework.PluginNormalThemeActivity;
import org.elteria.apkplug.service.AsyncEventListener;
import org.elteria.apkplug.service.BundleCacheService;
import org.elteria.apkplug.service.BundleManagerService;
import org.elteria.apkplug.service.StartActivityService;
import org.elteria.apkplug.testplugin.DialogActivity;
import org.elteria.apkplug.testplugin.GroupActivity;
import org.elteria.apkplug.testplugin.MainActivity;
import org.elteria.apkplug.testplugin.PluginActivator;
import org.elteria.apkplug.testplugin.TaskActivity;
import org.elteria.apkplug.testplugin.TopActivity;
import org.elteria.apkplug.util.PluginContext;
import org.elteria.apkplug.util.Utils;

import com.netease.androidp.compat.ReflectionHelper;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {

	static final String PLUGIN = Host.PLUGIN;

	BundleContext system;
	Bundle plugin;

	@Before
	public void setUp() throws Exception {
		system = Host.boot().getSystemBundleContext();
		Host.installPlugin(PLUGIN, 1, null);
		// loadBundle reads the files installPlugin put in place; its bundle context is the one the
		// checks below compare against.
		plugin = system.loadBundle(PLUGIN);
	}

	@After
	public void tearDown() {
		Host.shutdown();
	}

	<T> T service(Class<T> name) {
		// Looks up a framework service by its interface name through the system context and casts
		// it to that interface.
		return name.cast(system.getService(system.getServiceReference(name.getName())));
	}

	Intent start(Class<?> pluginClass) {
		Intent intent = new Intent().setClassName(PLUGIN, pluginClass.getName());
		// StartActivity changes the intent in place, so the caller's intent shows the rewrite.
		service(StartActivityService.class).StartActivity(PLUGIN, intent);
		return intent;
	}

	Object currentInstrumentation() {
		// Reads, by reflection, the instrumentation the main ActivityThread currently uses.
		return new ReflectionHelper("android.app.ActivityThread", "mInstrumentation").get(Host.framework.bundlesManager.mMainThread);
	}

	static boolean inStack(Activity activity) {
		// Entries are references, so each is dereferenced and compared by identity.
		return PluginInstrumentation.activityStack.historyStack.stream().anyMatch(ref -> ref.get() == activity);
	}

	ActivityController<Activity> launch(Class<?> pluginClass) throws Exception {
		Intent intent = start(pluginClass);
		// Passes the tag class name from the rewritten intent, so the instrumentation must map it
		// back to the plugin class.
		Activity activity = ((PluginInstrumentation) currentInstrumentation()).newActivity(getClass().getClassLoader(),
				intent.getComponent().getClassName(), intent);
		return ActivityController.of(activity, intent).create();
	}

	@Test
	public void startActivityPointsTheIntentAtATagActivity() {
		Intent intent = start(MainActivity.class);
		// The target becomes a host class, a tag activity; the plugin class survives only as a
		// category built by Utils.makeCategory.
		assertEquals(Host.app().getPackageName(), intent.getComponent().getPackageName());
		assertTrue(TagActivityManager.getInstance().isTagActivity(intent.getComponent().getClassName()));
		assertTrue(intent.hasCategory(Utils.makeCategory(PLUGIN, MainActivity.class.getName())));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// Starting a plugin activity leaves PluginInstrumentation installed on the main thread.
		assertTrue(currentInstrumentation() instanceof PluginInstrumentation);
	}

	@Test
	public void startActivityKeepsTheTargetForTheHostOrNoPackage() {
		Intent host = new Intent().setClassName(Host.app().getPackageName(), PluginActivity.class.getName());
		// A target in the host's own package keeps its class; only the new-task flag is added.
		service(StartActivityService.class).StartActivity(Host.app().getPackageName(), host);
		assertEquals(PluginActivity.class.getName(), host.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, host.getFlags());
		Intent none = new Intent().setClassName(PLUGIN, MainActivity.class.getName());
		// With an empty package name the intent is left alone: same class, no categories.
		service(StartActivityService.class).StartActivity("", none);
		assertEquals(MainActivity.class.getName(), none.getComponent().getClassName());
		assertTrue(none.getCategories() == null);
	}

	@Test
	public void theLaunchedActivityRunsInThePluginContext() throws Exception {
		Activity activity = launch(MainActivity.class).get();
		assertTrue(activity instanceof MainActivity);
		// The base context the plugin activity recorded must be the very context its bundle
		// exposes.
		PluginContext context = (PluginContext) ((MainActivity) activity).baseAtCreate;
		assertSame(plugin.getBundleContext().getAPKContext(), context);
		// The activity shares that context's resources, which PluginBundleTest shows differ from
		// the host's.
		assertSame(context.getResources(), activity.getResources());
		assertTrue(inStack(activity));
	}

	@Test
	public void anActivityLeavesTheStackWhenFinishedAtPauseOrAtDestroy() throws Exception {
		ActivityController<Activity> paused = launch(TopActivity.class);
		ActivityController<Activity> destroyed = launch(TaskActivity.class);
		// A plain pause keeps the activity in the stack; only a pause after finish() removes it.
		paused.start().resume().pause();
		assertTrue(inStack(paused.get()));
		paused.resume();
		paused.get().finish();
		paused.pause();
		assertFalse(inStack(paused.get()));
		assertTrue(inStack(destroyed.get()));
		// Destroying removes an activity that was never finished.
		destroyed.destroy();
		assertFalse(inStack(destroyed.get()));
	}

	@Test
	public void aTagActivityWithOnlyTheCategoryLoadsAndStartsTheBundle() throws Exception {
		Host.signHostAsPlugin();
		BundleManagerService manager = service(BundleManagerService.class);
		// A one-element array lets the anonymous listener store the status the test polls.
		int[] finished = new int[1];
		manager.init(Host.app(), new AsyncEventListener() {
			@Override
			public void onFinish(int status) {
				finished[0] = status;
			}

			@Override
			public void onProgress(int progress, int total) {
			}
		});
		// Completion is reported later, so the main looper is idled until onFinish reports 1.
		Host.idleUntil(() -> finished[0] == 1);
		// Stopping drops the bundle from findBundle; clearing started lets the test see a fresh
		// activator start.
		system.findBundle(PLUGIN).stop();
		PluginActivator.started = null;
		// An intent as the system would deliver it: aimed at the tag activity, with only the
		// category naming the plugin class.
		Intent intent = new Intent().setClassName(Host.app(), PluginActivity.class.getName())
				.addCategory(Utils.makeCategory(PLUGIN, DialogActivity.class.getName()));
		// Built with null arguments, this instrumentation must still resolve the plugin class from
		// the category alone.
		Activity activity = new PluginInstrumentation(null, null).newActivity(getClass().getClassLoader(),
				PluginActivity.class.getName(), intent);
		assertTrue(activity instanceof DialogActivity);
		Bundle loaded = system.findBundle(PLUGIN);
		assertEquals(16, loaded.getState());
		// The activator ran with the new bundle's context, so the bundle was loaded and started on
		// demand.
		assertSame(loaded.getBundleContext(), PluginActivator.started);
	}

	@Test
	public void aPluginActivityGroupStartsItsChildrenThroughTheFramework() throws Exception {
		// The group's local activity manager is the plugin-aware one.
		GroupActivity group = (GroupActivity) launch(GroupActivity.class).get();
		assertTrue(group.getLocalActivityManager() instanceof PluginLocalActivityManager);
		Intent child = new Intent().setClassName(PLUGIN, TopActivity.class.getName());
		try {
			group.getLocalActivityManager().startActivity("child", child);
		} catch (NullPointerException e) {
			// Robolectric's ActivityThread.startActivityNow stops at its SDK sandbox check, after the
			// intent was rewritten and before the child is created: newActivity is called below.
		}
		// Though the start fails, the child intent was already rewritten to the tag activity.
		assertEquals(PluginActivity.class.getName(), child.getComponent().getClassName());
		Activity activity = ((PluginInstrumentation) currentInstrumentation()).newActivity(getClass().getClassLoader(),
				PluginActivity.class.getName(), child);
		assertTrue(activity instanceof TopActivity);
	}

	@Test
	public void aStartFromPluginCodeIsRedirectedToATagActivity() {
		// Calls execStartActivity directly, with the plugin's context as the caller.
		PluginInstrumentation instrumentation = new PluginInstrumentation(null, new Instrumentation());
		// The intent names the plugin class under the host package.
		Intent intent = new Intent().setClassName(Host.app(), DialogActivity.class.getName());
		instrumentation.execStartActivity(plugin.getBundleContext().getAPKContext(), null, null, (Activity) null, intent, -1, null);
		assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.hasCategory(Utils.makeCategory(PLUGIN, DialogActivity.class.getName())));
		// The start service records the class under the calling plugin's bundle context.
		assertSame(plugin.getBundleContext(),
				((SystemBundleActivator) ((ApkBundleImpl) Host.framework.getSystemBundle()).bundleActivator)
						.startActivityServiceImpl.getPluginActivityInfo(DialogActivity.class.getName()).getBundleContext());
	}

	@Test
	public void singleTopKeepsItsFlagOnlyOnTop() {
		// A bare stack, apart from the instrumentation's static one.
		PluginActivityStack stack = new PluginActivityStack();
		Intent intent = new Intent().setClassName(PLUGIN, TopActivity.class.getName());
		// With no TopActivity in the stack, dealIntentFlag leaves the single-top flag off.
		stack.dealIntentFlag(plugin.getBundleContext(), intent);
		assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
		stack.addActivity(Robolectric.buildActivity(TopActivity.class).create().get());
		// Once a TopActivity sits on top, the same intent gains FLAG_ACTIVITY_SINGLE_TOP.
		stack.dealIntentFlag(plugin.getBundleContext(), intent);
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	@Test
	public void singleTaskAndClearTopFinishWhatIsAboveOrDropTheFlags() {
		PluginActivityStack stack = new PluginActivityStack();
		Intent absent = new Intent().setClassName(PLUGIN, TaskActivity.class.getName());
		// With no TaskActivity in the stack, no flags are added at all.
		stack.dealIntentFlag(plugin.getBundleContext(), absent);
		assertEquals(0, absent.getFlags());

		Activity task = Robolectric.buildActivity(TaskActivity.class).create().get();
		Activity above = Robolectric.buildActivity(MainActivity.class).create().get();
		Activity top = Robolectric.buildActivity(DialogActivity.class).create().get();
		// Stack, bottom to top: task, above, top.
		stack.addActivity(task);
		stack.addActivity(above);
		stack.addActivity(top);
		Intent intent = new Intent().setClassName(PLUGIN, TaskActivity.class.getName());
		// Targeting the bottom TaskActivity finishes both activities above it, keeps the target
		// and sets exactly SINGLE_TOP plus CLEAR_TOP.
		stack.dealIntentFlag(plugin.getBundleContext(), intent);
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
		assertTrue(above.isFinishing() && top.isFinishing());
		assertFalse(task.isFinishing());
		// Finished activities also leave the stack itself.
		assertFalse(stack.containsActivity(MainActivity.class.getName()));

		stack.addActivity(Robolectric.buildActivity(TopActivity.class).create().get());
		Intent clearTop = new Intent().setClassName(PLUGIN, MainActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP toward a class no longer in the stack finishes nothing, and the flags stay as
		// given.
		stack.dealIntentFlag(plugin.getBundleContext(), clearTop);
		assertTrue(stack.containsActivity(TopActivity.class.getName()));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, clearTop.getFlags());
	}

	@Test
	public void theTagActivityFollowsThePluginThemesTranslucency() {
		TagActivityManager tags = TagActivityManager.getInstance();
		// DialogActivity maps to PluginActivity and MainActivity to PluginNormalThemeActivity, the
		// choice following each theme's translucency.
		assertEquals(PluginActivity.class.getName(),
				tags.getBestMatchActivity(new PluginActivityInfo(plugin.getBundleContext(), PLUGIN, DialogActivity.class.getName())));
		assertEquals(PluginNormalThemeActivity.class.getName(),
				tags.getBestMatchActivity(new PluginActivityInfo(plugin.getBundleContext(), PLUGIN, MainActivity.class.getName())));
	}

	@Test
	public void aSavedStateComesBackOnce() {
		BundleCacheService cache = service(BundleCacheService.class);
		android.os.Bundle state = new android.os.Bundle();
		// The read returns the same object and removes it, so a second read gives null.
		cache.savetBundle(PLUGIN, state);
		assertSame(state, cache.getAndRemoveBundle(PLUGIN));
		assertNull(cache.getAndRemoveBundle(PLUGIN));
	}
}
