/*
 * Covers two features: the rate-us prompt, which depends on an install date kept in default
 * SharedPreferences, and the upgrade of the "stickywidget" database from older schema versions to
 * version 7. startHome launches home and looks up the prompt's dialog fragment by tag. upgrade
 * writes a raw SQLite file at a chosen version, opens it through MemoDataBaseHelper on a worker
 * thread, and flattens all rows of the three tables into one string, which the tests compare
 * whole.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltazo.tasks.app.MemoDataBaseHelper;
import org.raltazo.tasks.data.MemoWidget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class RateAndUpgradeTest {

	/** Starts home; returns its rate-us dialog, or null. */
	private static AlertDialog startHome() throws Exception {
		FragmentActivity home = (FragmentActivity) AppTestSupport.launch().get();
		DialogFragment rate = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tagDialogRateUs");
		// The fragment exists only when home decided to prompt on this launch, so null means no
		// prompt.
		return rate == null ? null : (AlertDialog) rate.getDialog();
	}

	@Test
	public void rateDialogAfterSevenDaysOnceWithStoreLinkOrToast() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app());
		String key = AppTestSupport.app().getString(R.string.install_date_key);
		assertNull(startHome());
		// -10 is only a default that shows the key is still unset: with no widget saved yet, a
		// launch does not record the install date.
		assertEquals(-10, prefs.getLong(key, -10));
		// Once a widget row exists, the next launch stores the install date, which must fall
		// within the last minute.
		AppTestSupport.app().getDBHelper().getDao(MemoWidget.class).create(new MemoWidget());
		assertNull(startHome());
		long installed = prefs.getLong(key, -10);
		assertTrue(installed > System.currentTimeMillis() - 60000);
		// Six days back is still under the threshold, so there is no prompt; eight days back, set
		// next, brings it up.
		prefs.edit().putLong(key, installed - 6 * 86400000L).commit();
		assertNull(startHome());

		prefs.edit().putLong(key, installed - 8 * 86400000L).commit();
		AlertDialog dialog = startHome();
		assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
		assertEquals("If you like the app, please rate it.", ((TextView) shadowOf(dialog).getView()).getText().toString());
		assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertEquals("market://details?id=org.raltazo.tasks", shadowOf(AppTestSupport.app()).getNextStartedActivity().getDataString());
		// After the positive click, the next launch shows no prompt, although the stored date is
		// still eight days back.
		assertNull(startHome());

		// when no app takes the link: a toast
		prefs.edit().putLong(key, installed - 8 * 86400000L).commit();
		// Writing the backdated install date again makes the next launch prompt once more.
		dialog = startHome();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// nothing resolves, so the click takes the path that shows the toast.
		shadowOf(AppTestSupport.app()).checkActivities(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertEquals("No app can open the store", ShadowToast.getTextOfLatestToast());
	}

	/** Writes a database of the given version, opens it through the app and returns its rows. */
	private static String upgrade(int version, String memoColumns, String widgetColumns, String... inserts) throws Exception {
		// Deleting first means each call starts from a file holding only the tables and rows given
		// here.
		AppTestSupport.app().deleteDatabase("stickywidget");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppTestSupport.app().getDatabasePath("stickywidget"), null);
		// The extra columns are spliced inside the parentheses, so callers pass them with a
		// leading comma, e.g. ", type INTEGER" for version 4.
		db.execSQL("CREATE TABLE Sticky (stickyId INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, color INTEGER, desc VARCHAR, checked SMALLINT" + memoColumns + ")");
		db.execSQL("CREATE TABLE StickyCheck (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, checked SMALLINT, stickyId BIGINT, `order` INTEGER)");
		db.execSQL("CREATE TABLE StickyWidget (widgetId INTEGER PRIMARY KEY, stickyId BIGINT" + widgetColumns + ")");
		for (String insert : inserts) {
			db.execSQL("INSERT INTO " + insert);
		}
		// The stamped version makes the helper's open see an older schema and run its upgrade from
		// that version.
		db.setVersion(version);
		db.close();
		// Taken before the open, so that the Sticky query can check that created timestamps were
		// set during the upgrade.
		long before = System.currentTimeMillis();
		// Opened on a thread of its own, as a loader would: ORMLite keeps a per-thread transaction
		// level that onUpgrade's nested batch tasks leave raised, and the main thread outlives this test.
		MemoDataBaseHelper helper = new MemoDataBaseHelper(AppTestSupport.app());
		ExecutorService thread = Executors.newSingleThreadExecutor();
		// get() rethrows a failure of the open, wrapped in ExecutionException, which the
		// failing-step case catches.
		db = thread.submit(helper::getWritableDatabase).get();
		thread.shutdown();
		assertEquals(7, db.getVersion());
		StringBuilder rows = new StringBuilder();
		// Each query puts the id first so that ORDER BY 1 sorts by it. The last Sticky column is 1
		// only when created equals modified and is not older than the open.
		for (String query : new String[] {
				"stickyId, name, desc, color, checked, type, `order`, created = modified AND created >= " + before + " FROM Sticky",
				"_id, name, checked, stickyId, `order` FROM StickyCheck", "widgetId, widgetType, stickyId FROM StickyWidget" }) {
			Cursor c = db.rawQuery("SELECT " + query + " ORDER BY 1", null);
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Each row starts with "|" and its columns are joined by spaces. A NULL column
					// appears as "null" because StringBuilder appends a null String that way, and
					// an empty desc leaves two spaces, as in "Trip  4".
					rows.append(i == 0 ? "|" : " ").append(c.getString(i));
				}
			}
			c.close();
		}
		helper.close();
		return rows.toString();
	}

	/**
	 * The expected strings follow the query columns. In the v1 case, the note Shop, which has a
	 * description and the task milk, keeps its text as row 1 of type 2 and gains a new row 4,
	 * "Shop null 3 0 1 4 1", of type 1. milk moves to that row ("1 milk 1 4 0"). Trip, which has
	 * only tasks, becomes type 1, and widget "5 0 1" is id 5, type 0, memo 1.
	 */
	@Test
	public void upgradesFromVersionsOneAndFour() throws Exception {
		// v1: types from tasks and description; a note with tasks splits into a note and a list
		assertEquals("|1 Shop eggs 3 0 2 1 1|2 Trip  4 1 1 2 1|3 Idea think 5 0 2 3 1|4 Shop null 3 0 1 4 1"
				+ "|1 milk 1 4 0|2 tent 0 2 0|3 map 1 2 1|5 0 1|6 0 2",
				upgrade(1, "", "", "Sticky VALUES (1, 'Shop', 3, 'eggs', 0), (2, 'Trip', 4, '', 1), (3, 'Idea', 5, 'think', 0)",
						"StickyCheck VALUES (1, 'milk', 1, 1, 0), (2, 'tent', 0, 2, 0), (3, 'map', 1, 2, 1)",
						"StickyWidget VALUES (5, 1), (6, 2)"));
		// v4 has the types: dates and order are added, the note with tasks splits
		assertEquals("|1 Plan soon 2 1 2 1 1|2 Memo text 1 0 2 2 1|3 Plan null 2 1 1 3 1|1 call 0 3 0|8 1 1",
				upgrade(4, ", type INTEGER", ", widgetType INTEGER", "Sticky VALUES (1, 'Plan', 2, 'soon', 1, 0), (2, 'Memo', 1, 'text', 0, 2)",
						"StickyCheck VALUES (1, 'call', 0, 1, 0)", "StickyWidget VALUES (8, 1, 1)"));
		// a step that fails (v3 with a column that v4 adds) rolls back, for the next open to retry
		try {
			// The pre-existing created column makes the step that adds it fail, so the open
			// throws.
			upgrade(3, ", created LONG", "");
			fail();
		} catch (ExecutionException e) {
			// Reopening the file directly must still read version 3, so the failed upgrade left no
			// new version stamped.
			assertEquals(3, SQLiteDatabase.openDatabase(AppTestSupport.app().getDatabasePath("stickywidget").getPath(), null, 0).getVersion());
		}
	}
}
