/*
 * Checks that dragging a row, in the home memo list and in a list memo's tasks, reorders the rows
 * at once and stores the new order, proved by reopening the screen. drag sends a down event and
 * advances the clock past the long-press timeout, which starts DraggableListView's drag, then
 * moves onto the target row and releases. shown and waitFor wait out loaders on background threads
 * before rows are read.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltazo.tasks.activity.MemoPagerActivity;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DragReorderTest {

	@Test
	public void dragSecondMemoToTopKeepsItFirst() throws Exception {
		// Orders 0, 1 and 2 give the shown order A, B, C, higher order first.
		AppTestSupport.saveMemo("C", Memo.Type.NOTE, "c", 0);
		final Memo b = AppTestSupport.saveMemo("B", Memo.Type.NOTE, "b", 1);
		AppTestSupport.saveMemo("A", Memo.Type.NOTE, "a", 2);
		ListView list = shown(AppTestSupport.launch().get(), R.id.list_stickies);
		assertEquals(Arrays.asList("A", "a", "B", "b", "C", "c"), AppTestSupport.texts(list));

		drag(list, 1, 0);
		assertEquals(Arrays.asList("B", "b", "A", "a", "C", "c"), AppTestSupport.texts(list));
		// Once stored, B has taken A's order of 2, the highest.
		AppTestSupport.waitFor(() -> AppTestSupport.app().getDBHelper().getDao(Memo.class).queryForSameId(b).getOrder() == 2);

		// A fresh launch reloads from the database, so this order proves the drag was saved.
		list = shown(AppTestSupport.launch().get(), R.id.list_stickies);
		assertEquals(Arrays.asList("B", "b", "A", "a", "C", "c"), AppTestSupport.texts(list));
	}

	@Test
	public void dragSecondTaskToTopKeepsItFirst() throws Exception {
		AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 0, "tent", false, "map", false, "food", false);
		ListView home = shown(AppTestSupport.launch().get(), R.id.list_stickies);
		// A plain tap on the row still opens the pager.
		touch(home, MotionEvent.ACTION_DOWN, home.getChildAt(0));
		touch(home, MotionEvent.ACTION_UP, home.getChildAt(0));
		// With no wait between down and up this is a tap, not a long press; idling lets the click
		// run and start the pager.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(MemoPagerActivity.class.getName(), intent.getComponent().getClassName());

		ListView tasks = openDetails(intent);
		assertEquals(Arrays.asList("tent", "map", "food"), AppTestSupport.texts(tasks));
		drag(tasks, 1, 0);
		assertEquals(Arrays.asList("map", "tent", "food"), AppTestSupport.texts(tasks));
		AppTestSupport.waitFor(() -> AppTestSupport.app().getDBHelper().getDao(Task.class)
				.queryForEq("name", "map").get(0).getOrder() == 0);

		// Reopening the pager reloads the tasks and shows the stored order.
		assertEquals(Arrays.asList("map", "tent", "food"), AppTestSupport.texts(openDetails(intent)));
	}

	private static ListView openDetails(Intent intent) throws Exception {
		AppTestSupport.hostWorkerService();
		return shown(Robolectric.buildActivity(MemoPagerActivity.class, intent).setup().get(), R.id.list_sticky_checks);
	}

	/** The list once its loader (on a background thread) has filled it and it is laid out. */
	private static ListView shown(final Activity activity, final int id) throws Exception {
		AppTestSupport.waitFor(() -> activity.findViewById(id) != null
				&& ((ListView) activity.findViewById(id)).getChildCount() > 0);
		return activity.findViewById(id);
	}

	/** Long-presses row from, moves onto row to and releases, as a finger would. */
	private static void drag(ListView list, int from, int to) throws Exception {
		assertTrue(list.getChildCount() > Math.max(from, to));
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(from));
		// Waiting the tap timeout plus the long-press timeout, with 100 ms spare, lets the list's
		// long-press callback fire and pick up the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(to));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(to));
		AppTestSupport.settle();
	}

	private static void touch(ListView list, int action, View row) {
		// Down time and event time are both now; the event hits the row at its vertical centre.
		long now = SystemClock.uptimeMillis();
		// Right edge of the row, clear of the memo's type icon.
		MotionEvent ev = MotionEvent.obtain(now, now, action, list.getWidth() - 5, (row.getTop() + row.getBottom()) / 2f, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
