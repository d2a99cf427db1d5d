package org.raltazo.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Assert;
import org.raltazo.tasks.activity.EditActivity;
import org.raltazo.tasks.app.MemoApplication;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the tests: launching screens, letting background work finish, reading what is shown. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	private static Application sApp;

	public static MemoApplication app() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != sApp) {
			// A new test's app: ORMLite keeps its helper statically, and the sandbox keeps statics
			// from test to test, so drop the last test's helper and open the fresh DB.
			sApp = app;
			OpenHelperManager.setHelper(null);
		}
		return (MemoApplication) app;
	}

	/**
	 * Robolectric binds no service by itself: as the device would, hand bindService the binder of a
	 * running worker service.
	 */
	public static AnLibWorkerService hostWorkerService() {
		Intent intent = new Intent(app(), AnLibWorkerService.class);
		AnLibWorkerService service = Robolectric.buildService(AnLibWorkerService.class, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** The page the pager shows. */
	public static View page(Activity pager) {
		ViewPager viewPager = pager.findViewById(R.id.pager_stickies);
		for (int i = 1; i < viewPager.getChildCount(); i++) {
			if (viewPager.getChildAt(i).getLeft() == viewPager.getScrollX()) {
				return viewPager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** Picks the menu item on the screen and opens the edit screen it starts, as the system would. */
	public static Activity openEdit(Activity from, int menuId) throws Exception {
		shadowOf(from).clickMenuItem(menuId);
		Intent intent = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		Assert.assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
		Activity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		AppTestSupport.settle();
		return edit;
	}

	public static void save(Activity edit) throws Exception {
		edit.getActionBar().getCustomView().findViewById(R.id.button_save).performClick();
		AppTestSupport.settle();
	}

	/** Builds the activity the launcher intent names and runs it to resumed and visible. */
	public static ActivityController<Activity> launch() throws Exception {
		hostWorkerService();
		Context context = app();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller;
	}

	/** Runs the main looper until the loaders and workers running on background threads are done. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, looping the main thread, until the condition holds or ten seconds pass. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown text views under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> res = new ArrayList<>();
		collect(view, res);
		return res;
	}

	private static void collect(View view, List<String> res) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			res.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), res);
			}
		}
	}

	public static Memo saveMemo(String name, int type, String description, int order, Object... tasks) throws Exception {
		Memo memo = new Memo();
		memo.setName(name);
		memo.setType(type);
		memo.setDescription(description);
		memo.setOrder(order);
		app().getDBHelper().getDao(Memo.class).create(memo);
		for (int i = 0; i < tasks.length; i += 2) {
			Task task = new Task();
			task.setName((String) tasks[i]);
			task.setChecked((Boolean) tasks[i + 1]);
			task.setParentId(memo.getId());
			task.setOrder(i / 2);
			app().getDBHelper().getDao(Task.class).create(task);
		}
		return memo;
	}
}
