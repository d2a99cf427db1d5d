/*
 * Drives the home list and the memo pager as a user would, and after each step checks both the
 * screen and the stored rows. Each test starts from the two memos that setUp stores, launches the
 * home screen through AppTestSupport, and reaches the pager by a row click; openPager then builds
 * a MemoPagerActivity from the intent that click started. The home list shows the memo of higher
 * order first, so row 0 is Trip and the pager opens on it. Steps call settle before asserting,
 * since loaders and workers finish on background threads and report back through the main looper.
 */
package org.raltazo.tasks;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.raltazo.tasks.AppTestSupport.app;
import static org.raltazo.tasks.AppTestSupport.launch;
import static org.raltazo.tasks.AppTestSupport.page;
import static org.raltazo.tasks.AppTestSupport.settle;
import static org.raltazo.tasks.AppTestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ColorPagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltazo.tasks.activity.HomeActivity;
import org.raltazo.tasks.activity.MemoPagerActivity;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.worker.UpdateCompleteMemoWorker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BrowseMemoTest {

	/**
	 * Opaque ARGB colours for the two memos; the tests find them again as the background colours
	 * of the pager's strip and page header.
	 */
	private static final int RED = 0xFFF7A8A8, BLUE = 0xFFA6CDF2;

	/**
	 * setUp saves these with their colours; assertions on stored state re-read the rows by id
	 * through memo() rather than trusting these objects.
	 */
	private Memo shop, trip;

	@Before
	public void setUp() throws Exception {
		// Shopping is a note of order 0, and Trip is a list of order 1 with a checked tent and an
		// unchecked map, so Trip is listed first and its count reads 1 of 2.
		shop = AppTestSupport.saveMemo("Shopping", Memo.Type.NOTE, "eggs", 0);
		trip = AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 1, "tent", true, "map", false);
		// saveMemo sets no colour, so each memo is updated once more after its colour is set.
		shop.setColor(RED);
		trip.setColor(BLUE);
		memos().update(shop);
		memos().update(trip);
	}

	@Test
	public void rowOpensPagerThatSwipesWithFadingStripAndUpGoesHome() throws Exception {
		MemoPagerActivity pager = openPager(launch().get(), 0).get();
		ViewPager viewPager = pager.findViewById(R.id.pager_stickies);
		// Child 0 of the pager is this title strip, which is why page() only looks at children
		// from index 1.
		ColorPagerTitleStrip strip = (ColorPagerTitleStrip) viewPager.getChildAt(0);
		// The strip's "1 of 2" is the page position; the page's own "1 of 2" is Trip's count of
		// checked tasks.
		assertEquals("1 of 2", ((TextView) strip.getChildAt(1)).getText().toString());
		assertEquals(BLUE, bg(strip));
		assertEquals(asList("Trip", "1 of 2", "tent", "map"), texts(page(pager)));

		// Moving from x 300 to 100 in 20-pixel steps, 10 ms apart, is a leftward swipe toward the
		// second memo; midway the strip is neither Trip's blue nor Shopping's red but a blend of
		// them.
		long t = 0;
		viewPager.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int x = 280; x >= 100; x -= 20) {
			viewPager.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		int fading = bg(strip);
		assertTrue(fading != BLUE && fading != RED);
		viewPager.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, 100, 200, 0));
		// Robolectric draws no frames: scroll the pager on as each frame's draw would.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			viewPager.computeScroll();
		}
		assertEquals("2 of 2", ((TextView) strip.getChildAt(1)).getText().toString());
		assertEquals(RED, bg(strip));
		assertEquals(asList("Shopping", "eggs"), texts(page(pager)));
		// The name header uses the memo's colour bits with alpha 0x22 in place of 0xFF.
		assertEquals(0x22F7A8A8, bg(page(pager).findViewById(R.id.view_header_name)));

		// Up starts the home screen and also finishes the pager.
		shadowOf(pager).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(pager.isFinishing());
	}

	/**
	 * On a phone, HomeActivity given a selected id finishes at once and starts the pager; the
	 * pager built from that intent must open on Shopping, not on the first row.
	 */
	@Test
	public void widgetIntentOpensPagerAtThatMemoOnPhone() throws Exception {
		AppTestSupport.hostWorkerService();
		Intent widget = new Intent(app(), HomeActivity.class).putExtra(HomeActivity.EXTRA_SELECTED_ID, shop.getId());
		assertTrue(Robolectric.buildActivity(HomeActivity.class, widget).setup().get().isFinishing());
		MemoPagerActivity pager = Robolectric.buildActivity(MemoPagerActivity.class, nextStarted()).setup().get();
		settle();
		assertEquals(asList("Shopping", "eggs"), texts(page(pager)));
	}

	@Test
	public void checkedTaskIsStruckCountedAndSavedOnLeaving() throws Exception {
		ActivityController<Activity> home = launch();
		ActivityController<MemoPagerActivity> pager = openPager(home.get(), 0);
		// Home is paused and stopped so it can later be restarted and has to reload its list from
		// the database.
		home.pause().stop();
		ListView tasks = pager.get().findViewById(R.id.list_sticky_checks);
		// Row 1 is map; ticking it sets the strike-through paint flag, and with both tasks checked
		// the page shows "completed" in place of the count.
		shadowOf(tasks).performItemClick(1);
		TextView map = tasks.getChildAt(1).findViewById(R.id.text_name);
		assertTrue((map.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(asList("Trip", "completed", "tent", "map"), texts(page(pager.get())));

		shadowOf(pager.get()).clickMenuItem(android.R.id.home);
		pager.pause().stop().destroy();
		settle();
		// The tick is asserted in the database only after the pager is destroyed and settled: two
		// rows are checked, tent from setUp and map.
		assertEquals(2, tasks().queryForEq("checked", true).size());
		home.restart().resume();
		settle();
		assertEquals(asList("Trip", "completed", "Shopping", "eggs"), texts(home.get().findViewById(R.id.list_stickies)));
	}

	@Test
	public void pagerMenuCompletesThenUncompletes() throws Exception {
		Activity home = launch().get();
		ActivityController<MemoPagerActivity> controller = openPager(home, 0);
		MemoPagerActivity pager = controller.get();
		// A task ticked on the page just before gives way to what the menu item says.
		shadowOf((ListView) pager.findViewById(R.id.list_sticky_checks)).performItemClick(0);
		// While the list is not completed only Complete is offered; the two items swap after each
		// action.
		assertTrue(visible(pager, R.id.menu_complete) && !visible(pager, R.id.menu_uncomplete));
		shadowOf(pager).clickMenuItem(R.id.menu_complete);
		settle();
		assertTrue(memo(trip).isChecked());
		assertEquals(2, tasks().queryForEq("checked", true).size());
		assertEquals(asList("Trip", "completed", "tent", "map"), texts(page(pager)));
		Spanned name = (Spanned) ((TextView) page(pager).findViewById(R.id.text_name)).getText();
		// The span covers characters 0 to 4, the four letters of Trip.
		assertEquals(1, name.getSpans(0, 4, StrikethroughSpan.class).length);
		assertTrue(visible(pager, R.id.menu_uncomplete) && !visible(pager, R.id.menu_complete));

		shadowOf((ListView) pager.findViewById(R.id.list_sticky_checks)).performItemClick(1);
		shadowOf(pager).clickMenuItem(R.id.menu_uncomplete);
		settle();
		assertFalse(memo(trip).isChecked());
		assertEquals(0, tasks().queryForEq("checked", true).size());
		assertTrue(visible(pager, R.id.menu_complete));
		controller.pause().stop().destroy();
		settle();
		// Destroying the pager after Uncomplete does not bring back the earlier tick of map, so no
		// task stays checked.
		assertEquals(0, tasks().queryForEq("checked", true).size());
		assertEquals(asList("Trip", "0 of 2", "Shopping", "eggs"), texts(home.findViewById(R.id.list_stickies)));
	}

	@Test
	public void pagerMenuFollowsNoteCompletedWhileShown() throws Exception {
		// With Trip removed, Shopping is the only memo and the only page.
		memos().delete(trip);
		MemoPagerActivity pager = openPager(launch().get(), 0).get();
		assertTrue(visible(pager, R.id.menu_complete));
		// Completed elsewhere, as by the list's Complete in the tablet's other pane.
		AppTestSupport.hostWorkerService().startWorker("complete",
				new UpdateCompleteMemoWorker(false, Collections.singletonList(shop.getId())));
		settle();
		// The worker changes the memo outside the pager, so the menu can follow only if that
		// change reaches the page's content observer.
		assertTrue(visible(pager, R.id.menu_uncomplete) && !visible(pager, R.id.menu_complete));
	}

	@Test
	public void deleteAsksThenRemovesAndClosesOnLastMemo() throws Exception {
		MemoPagerActivity pager = openPager(launch().get(), 0).get();
		shadowOf(pager).clickMenuItem(R.id.menu_delete);
		confirm(pager, "Delete this memo?");
		// Deleting the shown Trip leaves Shopping as the only row and removes Trip's two tasks,
		// while the pager stays open on Shopping.
		assertEquals(shop.getId(), memos().queryForAll().get(0).getId());
		assertEquals(0, tasks().countOf());
		assertEquals(asList("Shopping", "eggs"), texts(page(pager)));
		assertFalse(pager.isFinishing());

		shadowOf(pager).clickMenuItem(R.id.menu_delete);
		confirm(pager, "Delete this memo?");
		assertEquals(0, memos().countOf());
		// Deleting the last memo finishes the pager.
		assertTrue(pager.isFinishing());
	}

	@Test
	public void iconsSelectSeveralToCompleteAndDelete() throws Exception {
		// Work has order 2, so the rows are Work, Trip, Shopping.
		AppTestSupport.saveMemo("Work", Memo.Type.NOTE, "mail", 2);
		Activity home = launch().get();
		ListView list = home.findViewById(R.id.list_stickies);
		View decor = home.getWindow().getDecorView();
		// Indicator taps on rows 1, 2, 0 and 0 select Trip, Shopping and Work, then deselect Work,
		// leaving two selected.
		for (int row : new int[] {1, 2, 0, 0}) {
			list.getChildAt(row).findViewById(R.id.image_sticky_indicator).performClick();
			settle();
		}
		assertTrue(texts(decor).contains("2 selected"));

		byText(decor, "Complete").performClick();
		settle();
		assertTrue(memo(trip).isChecked() && memo(shop).isChecked());
		// The first nine texts are the three rows, with Trip now completed, then the selection
		// bar, whose Complete button now reads Uncomplete.
		assertEquals(asList("Work", "mail", "Trip", "completed", "Shopping", "eggs", "2 selected", "Uncomplete", "Delete"),
				texts(decor).subList(0, 9));

		byText(decor, "Delete").performClick();
		confirm(home, "Delete the selected memos?");
		assertEquals(asList("Work", "mail"), texts(list));
		assertEquals(1, memos().countOf());
		assertEquals(0, tasks().countOf());
		// Both selected memos and Trip's tasks are gone, and the selection bar has closed.
		assertFalse(texts(decor).contains("Delete"));
	}

	@Test
	public void shareSendsListAsLinesAndHomeSendsStoreLink() throws Exception {
		Activity home = launch().get();
		// Share on the home screen sends a store link for the app's package as plain text.
		shadowOf(home).clickMenuItem(R.id.menu_share);
		assertEquals("https://play.google.com/store/apps/details?id=org.raltazo.tasks",
				nextStarted().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(openPager(home, 0).get()).clickMenuItem(R.id.menu_share);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The pager wraps a send intent in a chooser: the subject is the memo name, and the text
		// has one line per task, marked [x] when checked and [ ] when not.
		assertEquals("[x]tent\n[ ]map\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void phonePagerMenuStartsNewListShownInPagerAndHome() throws Exception {
		Activity home = launch().get();
		MemoPagerActivity pager = openPager(home, 0).get();
		// On a phone the pager's menu offers the new-memo items.
		assertTrue(visible(pager, R.id.menu_new_note));
		Activity edit = AppTestSupport.openEdit(pager, R.id.menu_new_list);
		((TextView) edit.findViewById(R.id.edit_name)).setText("Camp");
		AppTestSupport.save(edit);
		assertEquals(Memo.Type.LIST, memos().queryForEq("name", "Camp").get(0).getType());
		// The saved list, of type LIST, is listed first on home and also gets a page in the pager
		// that is still open.
		assertEquals(asList("Camp", "Trip"), texts(home.findViewById(R.id.list_stickies)).subList(0, 2));
		assertTrue(texts(page(pager)).contains("Camp"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletListMovesPagerAndFollowsChecks() throws Exception {
		HomeActivity home = (HomeActivity) launch().get();
		// The sw600dp qualifier puts the list and the pager on the one home screen.
		assertTrue(home.isMultiWindows());
		Menu menu = shadowOf(home).getOptionsMenu();
		// Both panes add to one options menu; each of the six actions must occur exactly once.
		for (int id : new int[] {R.id.menu_new_note, R.id.menu_new_list, R.id.menu_share, R.id.menu_edit, R.id.menu_complete, R.id.menu_delete}) {
			int count = 0;
			for (int i = 0; i < menu.size(); i++) {
				count += menu.getItem(i).getItemId() == id ? 1 : 0;
			}
			assertEquals(1, count);
		}
		ListView list = home.findViewById(R.id.list_stickies);
		ViewPager viewPager = (ViewPager) home.getSupportFragmentManager().findFragmentById(R.id.frag_pager_view_stickys).getView();
		// On a tablet a row click moves the pager in the same screen: no activity starts, and the
		// current item becomes the row index.
		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(nextStarted());
		assertEquals(1, viewPager.getCurrentItem());

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Wait for the list page to have loaded its tasks.
		AppTestSupport.waitFor(() -> ((ListView) home.findViewById(R.id.list_sticky_checks)).getChildCount() == 2);
		shadowOf((ListView) home.findViewById(R.id.list_sticky_checks)).performItemClick(1);
		settle();
		// Ticking map in the pager pane turns Trip's count in the list pane into completed.
		assertEquals(asList("Trip", "completed", "Shopping", "eggs"), texts(list));

		// With no memos left, or none at the start, no memo action is offered and Share does nothing.
		shadowOf(home).clickMenuItem(R.id.menu_delete);
		confirm(home, "Delete this memo?");
		shadowOf(home).clickMenuItem(R.id.menu_delete);
		confirm(home, "Delete this memo?");
		assertTrue(texts(list.getRootView()).contains(home.getString(R.string.no_stickies_yet)));
		// Checked for the home screen that deleted its memos and for a fresh launch on the empty
		// database; invalidateOptionsMenu rebuilds the menu for the empty state.
		for (HomeActivity empty : new HomeActivity[] {home, (HomeActivity) launch().get()}) {
			empty.invalidateOptionsMenu();
			settle();
			assertFalse(visible(empty, R.id.menu_edit) || visible(empty, R.id.menu_delete));
			shadowOf(empty).clickMenuItem(R.id.menu_share);
			assertNull(nextStarted());
		}

		// A new note shows in both panes, and Share shares it.
		Activity edit = AppTestSupport.openEdit(home, R.id.menu_new_note);
		((TextView) edit.findViewById(R.id.edit_name)).setText("Plan");
		((TextView) edit.findViewById(R.id.edit_desc)).setText("call");
		AppTestSupport.save(edit);
		// The new note is now the only memo, so the list holds just its two texts.
		assertEquals(asList("Plan", "call"), texts(list));
		assertTrue(texts(viewPager).containsAll(asList("Plan", "call")));
		assertTrue(visible(home, R.id.menu_edit) && visible(home, R.id.menu_delete));
		shadowOf(home).clickMenuItem(R.id.menu_share);
		assertEquals("Plan", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * Clicks a home row on a phone, runs the pager built from the started intent up to resumed,
	 * and settles so its loader has filled it.
	 */
	private static ActivityController<MemoPagerActivity> openPager(Activity home, int row) throws Exception {
		shadowOf((ListView) home.findViewById(R.id.list_stickies)).performItemClick(row);
		ActivityController<MemoPagerActivity> pager = Robolectric.buildActivity(MemoPagerActivity.class, nextStarted()).setup();
		settle();
		return pager;
	}

	/**
	 * The background must be a ColorDrawable, or the cast throws.
	 */
	private static int bg(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/**
	 * Returns the oldest started intent not yet read, or null when none, which the tablet test
	 * asserts for actions that must start nothing.
	 */
	private static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * The item must be in the options menu; only its visibility is read.
	 */
	private static boolean visible(Activity activity, int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
	}

	private static Dao<Memo, ?> memos() throws Exception {
		return app().getDBHelper().getDao(Memo.class);
	}

	private static Dao<Task, ?> tasks() throws Exception {
		return app().getDBHelper().getDao(Task.class);
	}

	/**
	 * Re-reads the memo's stored row by its stickyId column, so assertions see what workers wrote,
	 * not the test's own object.
	 */
	private static Memo memo(Memo memo) throws Exception {
		return memos().queryForEq("stickyId", memo.getId()).get(0);
	}

	/**
	 * Settles so the dialog fragment with tag tagDialogRemove is added, checks its message,
	 * presses the positive button, and settles again so the deletion and reload complete.
	 */
	private static void confirm(Activity activity, String message) throws Exception {
		settle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("tagDialogRemove")).getDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Depth-first search in layout order for the first text view whose text equals the given text,
	 * or null; used to press the selection bar's buttons by their words.
	 */
	private static View byText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = byText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
