/*
 * Exercises the home-screen widgets with ShadowAppWidgetManager as the host. configure and add
 * create a widget and drive its configure activity, runServices runs queued IntentServices at
 * once, and bindFactory with showRows binds a list widget's RemoteViewsService and lays out its
 * rows. The tests cover the sticky widget showing and opening a memo, the check-list widget
 * toggling tasks, widgets following memo changes and deletion, and the theme setting picking light
 * or dark layouts by local hour. Each test saves memos first, then adds widgets, then runs
 * services, so that the host holds up-to-date views.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltazo.tasks.activity.EditActivity;
import org.raltazo.tasks.activity.HomeActivity;
import org.raltazo.tasks.activity.MemoPagerActivity;
import org.raltazo.tasks.app.MemoApplication;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoWidget;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.widget.CheckListWidgetProvider;
import org.raltazo.tasks.widget.SitckyWidgetProvider;
import org.raltazo.tasks.worker.RemoveMemoWorker;
import org.raltazo.tasks.worker.UpdateMemoWorker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The launcher's part is played by ShadowAppWidgetManager and the helpers at the end. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private MemoApplication app;
	/**
	 * Creates widgets and gives each widget's inflated view, provider and stored RemoteViews.
	 */
	private ShadowAppWidgetManager host;

	/** The list factories are kept in a static across tests: each test starts afresh. */
	@Before
	public void fresh() {
		app = AppTestSupport.app();
		host = shadowOf(AppWidgetManager.getInstance(app));
		// Clearing the static factory map makes bindFactory build a new factory instead of reusing
		// one from an earlier binding, which is why the failing-list case calls fresh again.
		ReflectionHelpers.<Map<?, ?>>getStaticField(RemoteViewsService.class, "sRemoteViewFactories").clear();
	}

	@Test
	public void stickyWidgetShowsChosenMemoAndOpensIt() throws Exception {
		Memo memo = AppTestSupport.saveMemo("Trip", Memo.Type.LIST, "pack", 0, "tent", true, "map", false);
		memo.setColor(app.getResources().getColor(R.color.purple));
		app.getDBHelper().getDao(Memo.class).update(memo);
		Activity configure = configure(SitckyWidgetProvider.class, R.layout.widget_sticky_light);
		int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// The type dialog opens on the entry chosen last; New list opens type 1, New note type 2.
		int last = 0;
		// For the choices 0, 1, 0, the checked entry must read 0, 0, 1 in turn, and the extraType
		// values must be 1, 2, 1.
		for (int choice : new int[] {0, 1, 0}) {
			configure.findViewById(R.id.butt_new).performClick();
			AppTestSupport.settle();
			assertEquals(last, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			Intent edit = shadowOf(app).getNextStartedActivity();
			assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
			assertEquals(choice == 0 ? 1 : 2, edit.getIntExtra("extraType", 0));
			last = choice;
		}

		// In the stored row, type 1 marks this sticky widget, while the check-list widgets in the
		// next test store 0.
		pick(configure, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(1, row(id).getType());
		assertEquals(memo.getId(), row(id).getStickyId());
		// The host inflates the widget's latest RemoteViews, so the view reflects the memo and its
		// color.
		View widget = host.getViewFor(id);
		assertEquals("pack", text(widget, R.id.text_desc));
		assertEquals(R.drawable.widget_purple,
				shadowOf(widget.findViewById(R.id.text_desc).getBackground()).getCreatedFromResId());
		// "1" is the count of checked tasks in this list: tent is checked and map is not.
		assertEquals("1", text(widget, R.id.text_competed));

		widget.findViewById(R.id.text_desc).performClick();
		// The click starts HomeActivity, which is built from that intent. It must finish at once
		// and forward to MemoPagerActivity with the memo's id.
		Activity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(home.isFinishing());
		Intent pager = shadowOf(home).getNextStartedActivity();
		assertEquals(MemoPagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(memo.getId(), pager.getLongExtra(MemoPagerActivity.EXTRA_SELECTED_ID, -1));
	}

	@Test
	public void checkListWidgetShowsTasksAndTogglesThem() throws Exception {
		Memo list = AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 0, "tent", true, "map", false);
		// Order -1 puts the note after the list, so Trip is at position 0 and Shopping at 1, which
		// the two add calls rely on.
		AppTestSupport.saveMemo("Shopping", Memo.Type.NOTE, "eggs", -1);
		int id = add(CheckListWidgetProvider.class, R.layout.widget_check_list_light, 0);
		assertEquals(0, row(id).getType());
		assertEquals(list.getId(), row(id).getStickyId());
		View widget = host.getViewFor(id);
		assertEquals(Arrays.asList("Trip", "1 of 2"), AppTestSupport.texts(widget));

		ListView tasks = widget.findViewById(R.id.list_sticky_checks);
		// showRows stands in for the launcher's adapter, so the list gets real child views to
		// click.
		showRows(tasks, bindFactory(id));
		View map = tasks.getChildAt(1);
		assertEquals(Arrays.asList("map"), AppTestSupport.texts(map));
		assertEquals(R.drawable.btn_check_off_holo_light,
				shadowOf(((ImageView) map.findViewById(R.id.image_check)).getDrawable()).getCreatedFromResId());
		// The click on the unchecked map row, with its queued services then run, must check that
		// task. With both tasks checked, the counter reads "completed".
		tasks.performItemClick(map, 1, tasks.getItemIdAtPosition(1));
		runServices();
		Dao<Task, Long> taskDao = app.getDBHelper().getDao(Task.class);
		assertTrue(taskDao.queryForId(tasks.getItemIdAtPosition(1)).isChecked());
		assertEquals("completed", text(host.getViewFor(id), R.id.text_competed));

		int noteId = add(CheckListWidgetProvider.class, R.layout.widget_check_list_light, 1);
		assertEquals(Arrays.asList("Shopping", "eggs"), AppTestSupport.texts(host.getViewFor(noteId)));
		// A widget on a note has no task list view.
		assertNull(host.getViewFor(noteId).findViewById(R.id.list_sticky_checks));

		// A list that fails to load shows no rows.
		app.getDBHelper().getWritableDatabase().execSQL("ALTER TABLE StickyCheck RENAME TO Gone");
		fresh();
		// The renamed table makes the new factory's query fail, and the widget must then report no
		// rows.
		assertEquals(0, bindFactory(id).getCount());
	}

	@Test
	public void widgetsFollowCompletingAndDeletingAndRemoval() throws Exception {
		Memo memo = AppTestSupport.saveMemo("Trip", Memo.Type.LIST, "pack", 0, "tent", true, "map", false);
		int sticky = add(SitckyWidgetProvider.class, R.layout.widget_sticky_light, 0);
		int list = add(CheckListWidgetProvider.class, R.layout.widget_check_list_light, 0);

		memo.setChecked(true);
		// runWorker runs the update and then the services it started, so the host's views are
		// current before the assertions.
		runWorker(new UpdateMemoWorker(memo));
		assertEquals("\u2713", text(host.getViewFor(sticky), R.id.text_competed));
		Spanned done = (Spanned) ((TextView) host.getViewFor(sticky).findViewById(R.id.text_desc)).getText();
		// The checked memo's description carries exactly one strikethrough span.
		assertEquals(1, done.getSpans(0, done.length(), StrikethroughSpan.class).length);
		assertEquals("completed", text(host.getViewFor(list), R.id.text_competed));
		memo.setChecked(false);
		runWorker(new UpdateMemoWorker(memo));
		// It reads "0 of 2", not the "1 of 2" it was saved with: checking and then unchecking the
		// memo carries to its tasks.
		assertEquals("0 of 2", text(host.getViewFor(list), R.id.text_competed));

		runWorker(new RemoveMemoWorker(memo.getId()));
		assertEquals(app.getString(R.string.sticky_removed), text(host.getViewFor(sticky), R.id.text_desc));
		assertEquals(app.getString(R.string.sticky_removed), text(host.getViewFor(list), R.id.text_desc));

		for (int id : new int[] { sticky, list }) {
			// The provider that the host holds for each widget receives APPWIDGET_DELETED
			// directly, and the service it starts must delete the widget's row.
			host.getAppWidgetProviderFor(id).onReceive(app,
					new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			runServices();
			assertNull(row(id));
		}
	}

	/** Each case adds a widget first shown with the expected layout: Robolectric's list adapter can't swap it. */
	@Test
	public void themeSettingPicksLightOrDarkLayouts() throws Exception {
		AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 0, "tent", true);
		TimeZone zone = TimeZone.getDefault();
		try {
			// Each case is {theme, local hour, dark expected}: "auto" must pick light at 12 and
			// dark at 0.
			for (Object[] c : new Object[][] { { "dark", 12, true }, { "light", 0, false }, { "auto", 12, false },
					{ "auto", 0, true } }) {
				// moves the time zone so that the local hour now is c[1]
				int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
				// Sets a GMT offset in -12..+11 that makes the local hour equal c[1]. For example,
				// at 20 UTC with c[1] 12: (12 - 20 + 36) % 24 - 12 = -8, so GMT-8 reads 12.
				TimeZone.setDefault(TimeZone.getTimeZone("GMT" + String.format("%+d", ((Integer) c[1] - utc + 36) % 24 - 12)));
				PreferenceManager.getDefaultSharedPreferences(app).edit()
						.putString(app.getString(R.string.theme_key), (String) c[0]).commit();
				boolean dark = (Boolean) c[2];
				int layout = dark ? R.layout.widget_check_list_dark : R.layout.widget_check_list_light;
				int id = add(CheckListWidgetProvider.class, layout, 0);
				// The message names the case, and the factory's first row must use the item layout
				// that matches the theme.
				assertEquals(c[0] + " " + c[1], layout, lastViews(id).getLayoutId());
				assertEquals(dark ? R.layout.item_widget_dark : R.layout.item_widget,
						bindFactory(id).getViewAt(0).getLayoutId());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Null when no widget row exists, which the deletion test expects.
	 */
	private MemoWidget row(int id) throws Exception {
		Dao<MemoWidget, Integer> dao = app.getDBHelper().getDao(MemoWidget.class);
		return dao.queryForId(id);
	}

	private void runWorker(AbsWorker<?> worker) throws Exception {
		AnLibWorkerService service = AppTestSupport.hostWorkerService();
		service.startWorker("widgetTest", worker);
		// The worker counts as finished once its tag is no longer registered, and only then are
		// its services run.
		AppTestSupport.waitFor(() -> service.getWorker("widgetTest") == null);
		runServices();
	}

	/** Adds the widget: finds the provider by its APPWIDGET_UPDATE filter, starts the configure activity its meta-data names. */
	private Activity configure(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		// The created widget's id is later put in the configure intent, and runServices handles
		// whatever the initial update started.
		int id = host.createWidget(provider, layout);
		runServices();
		PackageManager pm = app.getPackageManager();
		XmlResourceParser xml = null;
		for (ResolveInfo info : pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
			// Only the receiver for this provider class supplies the meta-data XML.
			if (info.activityInfo.name.equals(provider.getName())) {
				xml = info.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			}
		}
		// Skips to the first start tag, the root element of the provider XML, whose
		// android:configure attribute names the activity class.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		String name = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		AppTestSupport.hostWorkerService();
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, name)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		AppTestSupport.settle();
		return activity;
	}

	private int add(Class<? extends AppWidgetProvider> provider, int layout, int position) throws Exception {
		Activity configure = configure(provider, layout);
		pick(configure, position);
		// The widget id is read back from the configure intent that configure built.
		return configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	/** Picks the memo at the position in the configure screen's list, then runs the services it starts. */
	private void pick(Activity configure, int position) throws Exception {
		final ListView list = configure.findViewById(R.id.list_stickies);
		// Waits until the configure list holds the position, because its items may arrive after
		// setup.
		AppTestSupport.waitFor(() -> list.getCount() > position);
		// The ListView click handler receives a null view here, so the selection goes by position
		// and item id only.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		assertTrue(configure.isFinishing());
		runServices();
	}

	/** Runs the started IntentServices as the system would: create, then onHandleIntent. */
	private void runServices() throws Exception {
		// onHandleIntent is protected, so it is called by reflection.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		// The loop drains the queue, including services started by handled ones. Started services
		// that are not IntentServices are taken off the queue without running.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
				handle.invoke(service, intent);
				service.onDestroy();
			}
		}
	}

	/** The RemoteViews the widget was last updated with, as the launcher keeps them. */
	private RemoteViews lastViews(int id) {
		// widgetInfos and lastRemoteViews are private to the shadow, so they are read by
		// reflection.
		return ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(host, "widgetInfos")).get(id),
				"lastRemoteViews");
	}

	/** Binds the RemoteViewsService that the widget's list names, and loads it, as the launcher does. */
	private IRemoteViewsFactory bindFactory(int id) throws Exception {
		Intent intent = null;
		// The list's service intent sits in a SetRemoteViewsAdapterIntent action among the
		// RemoteViews actions, and the last such action wins.
		for (Object action : (List<?>) ReflectionHelpers.getField(lastViews(id), "mActions")) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				intent = ReflectionHelpers.getField(action, "mIntent");
			}
		}
		Class<? extends RemoteViewsService> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(RemoteViewsService.class);
		IRemoteViewsFactory factory = IRemoteViewsFactory.Stub
				.asInterface(Robolectric.buildService(cls, intent).create().get().onBind(intent));
		// Loads the data once, as a launcher's first bind does, and only if the factory is not
		// already created.
		if (!factory.isCreated()) {
			factory.onDataSetChanged();
		}
		return factory;
	}

	/** Hands the list the factory's rows, as the launcher's adapter does, and lays them out. */
	private static void showRows(ListView list, IRemoteViewsFactory factory) throws Exception {
		List<RemoteViews> rows = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		// All rows and ids are read up front, so later changes in the factory do not reach this
		// list.
		for (int i = 0; i < factory.getCount(); i++) {
			rows.add(factory.getViewAt(i));
			ids.add(factory.getItemId(i));
		}
		// ArrayAdapter takes its count from ids, and getView inflates each stored RemoteViews into
		// the parent.
		list.setAdapter(new ArrayAdapter<Long>(list.getContext(), 0, ids) {
			@Override
			public long getItemId(int position) {
				return ids.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return rows.get(position).apply(parent.getContext(), parent);
			}
		});
		// An exact 480x800 measure and layout makes the ListView create its children. The
		// assertion then checks that all rows fit, so child i is position i.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(rows.size(), list.getChildCount());
	}
}
