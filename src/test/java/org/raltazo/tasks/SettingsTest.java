/*
 * Drives the settings screens from the home menu under Robolectric and checks what each preference
 * does. The theme makes CheckListWidgetService redraw list widgets, the font size changes the
 * configuration's fontScale, and the behaviour options set keep-screen-on and orientation on home.
 * It also fires the hourly alarm at chosen local hours by shifting the default time zone, then
 * runs OnTimeChangeService to see when list widgets are redrawn. openSettings, tap and pick
 * navigate the screens; redrawn reads the next queued service start.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltazo.tasks.app.OnTimeChangeService;
import org.raltazo.tasks.data.MemoWidget;
import org.raltazo.tasks.pref.RootActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Settings from the home menu; with a header row, that header's screen. */
	private static Activity openSettings(int header) throws Exception {
		Activity home = AppTestSupport.launch().get();
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_settings).isVisible());
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_settings));
		// The shadow records the started intent instead of opening RootActivity, so the activity
		// is built by hand from that intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(RootActivity.class.getName(), intent.getComponent().getClassName());
		Activity root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
		AppTestSupport.settle();
		// A negative header, as in the two-header test, leaves the header list showing.
		if (header >= 0) {
			tap(root.findViewById(android.R.id.list), header);
		}
		return root;
	}

	private static void tap(ListView list, int row) throws Exception {
		// row serves as both the child index and the adapter position, so the row must already be
		// laid out as a child.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		AppTestSupport.settle();
	}

	private static ListView prefs(Activity root) {
		// The first fragment in the framework FragmentManager is the preference screen that the
		// tapped header opened.
		return ((PreferenceFragment) root.getFragmentManager().getFragments().get(0)).getListView();
	}

	/** Taps a list preference and picks an entry of its dialog; returns the stored value. */
	private static String pick(Activity root, int row, int entry, int key) throws Exception {
		tap(prefs(root), row);
		// The entry is picked by its index in the dialog's list and the value is read back from
		// default SharedPreferences; for example, entry 1 of the theme list stores "dark".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		AppTestSupport.settle();
		return PreferenceManager.getDefaultSharedPreferences(root).getString(root.getString(key), null);
	}

	private static void addListWidget(int id) throws Exception {
		MemoWidget widget = new MemoWidget();
		// The explicit id is what the redraw intent must carry, e.g. [7].
		widget.setId(id);
		AppTestSupport.app().getDBHelper().getDao(MemoWidget.class).create(widget);
	}

	/** The list widgets that CheckListWidgetService is asked to redraw, or null. */
	private static String redrawn() throws Exception {
		AppTestSupport.waitFor(() -> shadowOf(AppTestSupport.app()).peekNextStartedService() != null);
		Intent intent = shadowOf(AppTestSupport.app()).getNextStartedService();
		// For example ".widget.CheckListWidgetService actionUpdateWidget [7]": the short class
		// name, the action, and the widget ids from the extra. A null intent gives null, as the
		// third alarm run expects.
		return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction() + " "
				+ Arrays.toString(intent.getIntArrayExtra("extraWidgetId"));
	}

	@Test
	public void menuOpensSettingsWithTwoHeadersAndUpCloses() throws Exception {
		Activity root = openSettings(-1);
		assertEquals(Arrays.asList("Appearance", "Behaviour"), AppTestSupport.texts(root.findViewById(android.R.id.list)));
		// android.R.id.home is the Up item, and handling it must finish the activity.
		assertTrue(shadowOf(root).clickMenuItem(android.R.id.home));
		assertTrue(root.isFinishing());
	}

	@Test
	public void appearanceThemeRedrawsWidgetsAndFontSizeScales() throws Exception {
		addListWidget(7);
		Activity root = openSettings(0);
		assertEquals(Arrays.asList("Widget theme", "Font size"), AppTestSupport.texts(prefs(root)));
		// Drops the services started during setup, so that redrawn sees the one the theme change
		// starts.
		shadowOf(AppTestSupport.app()).clearStartedServices();
		assertEquals("dark", pick(root, 0, 1, R.string.theme_key));
		assertEquals(".widget.CheckListWidgetService actionUpdateWidget [7]", redrawn());
		// Entry 3 of the font size list stores "1.5", and the activity's configuration must take
		// that scale.
		assertEquals("1.5", pick(root, 1, 3, R.string.font_scale_key));
		assertEquals(1.5f, root.getResources().getConfiguration().fontScale, 0f);
	}

	@Test
	public void behaviourKeepsScreenOnAndSetsOrientation() throws Exception {
		Activity root = openSettings(1);
		// The first behaviour row is tapped with no dialog, to turn keep-screen-on on before
		// orientation is picked from the second row.
		tap(prefs(root), 0);
		assertEquals("landscape", pick(root, 1, 2, R.string.pref_orientation));
		// A fresh home launch must apply both stored settings to its window.
		Activity home = AppTestSupport.launch().get();
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
	}

	@Test
	public void hourlyAlarmRefreshesListWidgetsWhenNightFalls() throws Exception {
		// The hourly repeating alarm must already be scheduled before this test triggers anything.
		ScheduledAlarm alarm = shadowOf((AlarmManager) AppTestSupport.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		addListWidget(3);
		TimeZone zone = TimeZone.getDefault();
		try {
			// the first run stores day and redraws; at night they are redrawn once, then not again
			String redraw = ".widget.CheckListWidgetService actionUpdateWidget [3]";
			assertTrue(alarmAt(alarm, 19));
			assertEquals(redraw, redrawn());
			assertTrue(alarmAt(alarm, 20));
			assertEquals(redraw, redrawn());
			assertTrue(alarmAt(alarm, 21));
			assertNull(redrawn());
			PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit().putString("theme_key", "light").commit();
			// With the theme fixed to light, the 6:30 alarm starts no service at all.
			assertTrue(!alarmAt(alarm, 6));
		} finally {
			// Restores the zone so that later tests do not see a shifted local hour.
			TimeZone.setDefault(zone);
		}
	}

	/** Fires the alarm at hour:30 local time and runs the service it starts, if any, to its end. */
	private static boolean alarmAt(ScheduledAlarm alarm, int hour) throws Exception {
		long day = 24 * 3600000L;
		// Finds the zone offset that puts local time now at hour:30. The double modulo keeps the
		// offset in [0, day), and values over half a day turn negative on the next line. For
		// example, at 10:00 UTC, hour 6 gives -3.5h → 20.5h → -3.5h.
		long offset = ((hour * 3600000L + 1800000L - System.currentTimeMillis() % day) % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
		assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		// send() fires the alarm's PendingIntent, and any service it starts is then run by hand.
		alarm.operation.send();
		AppTestSupport.settle();
		Intent intent = shadowOf(AppTestSupport.app()).getNextStartedService();
		if (intent == null) {
			return false;
		}
		assertEquals(OnTimeChangeService.class.getName(), intent.getComponent().getClassName());
		OnTimeChangeService service = Robolectric.buildService(OnTimeChangeService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		// The service counts as done once it has stopped itself.
		AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		return true;
	}
}
