/*
 * Exercises the edit screen for notes and check lists: creating memos from the home menu, editing
 * them from the pager, and the dialogs that rename tasks and ask before changes are dropped. Each
 * test opens EditActivity through AppTestSupport.openEdit, fills the fields and saves with the
 * action bar button. Results are checked in the stored Memo and Task rows and in the texts the
 * home list and the pager page show afterwards.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.j256.ormlite.dao.DaoManager;

import org.raltazo.tasks.activity.EditActivity;
import org.raltazo.tasks.activity.MemoPagerActivity;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditMemoTest {

	private static void type(Activity edit, int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	private static List<String> homeList(Activity home) {
		return AppTestSupport.texts(home.findViewById(R.id.list_stickies));
	}

	private static List<Memo> memos() throws Exception {
		return AppTestSupport.app().getDBHelper().getDao(Memo.class).queryForAll();
	}

	@Test
	public void newNoteIsSavedAndShownFirst() throws Exception {
		AppTestSupport.saveMemo("Old", Memo.Type.NOTE, "old text", 0);
		Activity home = AppTestSupport.launch().get();
		Activity edit = AppTestSupport.openEdit(home, R.id.menu_new_note);
		type(edit, R.id.edit_name, "Groceries");
		type(edit, R.id.edit_desc, "milk");
		GridView colors = (GridView) edit.findViewById(R.id.list_colors);
		// The test expects swatch 3 of the grid to be stored as R.color.red.
		colors.getChildAt(3).performClick();
		AppTestSupport.save(edit);

		List<Memo> memos = memos();
		assertEquals(2, memos.size());
		Memo memo = memos.get(1);
		assertEquals("Groceries", memo.getName());
		assertEquals("milk", memo.getDescription());
		assertEquals(Memo.Type.NOTE, memo.getType());
		assertEquals(edit.getResources().getColor(R.color.red), memo.getColor());
		// Though created later, Groceries is listed above Old.
		assertEquals(Arrays.asList("Groceries", "milk", "Old", "old text"), homeList(home));
	}

	private static View row(Activity edit, int pos) {
		return ((ListView) edit.findViewById(R.id.list_addedit)).getChildAt(pos);
	}

	/**
	 * Task names whose stickyId column equals the memo's id, sorted by the stored order column.
	 */
	private static List<String> taskNames(Memo memo) throws Exception {
		List<String> names = new ArrayList<>();
		for (Task t : AppTestSupport.app().getDBHelper().getDao(Task.class).queryBuilder().orderBy("order", true)
				.where().eq("stickyId", memo.getId()).query()) {
			names.add(t.getName());
		}
		return names;
	}

	/** Taps the task row and renames it through the dialog it opens. */
	private static void rename(Activity edit, int pos, String name) throws Exception {
		// Tapping a row opens the rename dialog in the editor fragment's child fragment manager;
		// settling before and after lets it appear and lets the new name reach the row.
		row(edit, pos).performClick();
		AppTestSupport.settle();
		Fragment frag = ((FragmentActivity) edit).getSupportFragmentManager().findFragmentById(R.id.frag_edit);
		DialogFragment dialog = (DialogFragment) frag.getChildFragmentManager().findFragmentByTag("TagDialogChangeCheck");
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((EditText) alert.findViewById(R.id.edit_name)).setText(name);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
	}

	@Test
	public void newListAddsRenamesAndRemovesTasks() throws Exception {
		Activity home = AppTestSupport.launch().get();
		Activity edit = AppTestSupport.openEdit(home, R.id.menu_new_list);
		type(edit, R.id.edit_name, "Trip");
		EditText task = (EditText) edit.findViewById(R.id.edit_task);
		task.setText("tent");
		// tent is added with the add button, map and rope with the task field's editor action.
		edit.findViewById(R.id.image_add).performClick();
		task.setText("map");
		task.onEditorAction(101);
		task.setText("rope");
		task.onEditorAction(101);
		AppTestSupport.settle();
		// Each row's remove button and the add button show their words.
		assertEquals(Arrays.asList("rope", "Delete", "map", "Delete", "tent", "Delete"),
				AppTestSupport.texts(edit.findViewById(R.id.list_addedit)));
		assertEquals("Add", ((TextView) edit.findViewById(R.id.image_add)).getText().toString());

		// New rows go on top, so row 1 is map and row 0 is rope: map becomes big map and rope is
		// removed.
		rename(edit, 1, "big map");
		row(edit, 0).findViewById(R.id.image_remove).performClick();
		AppTestSupport.settle();
		// stove is typed but never added; saving still stores it, first in order.
		task.setText("stove");
		AppTestSupport.save(edit);

		Memo memo = memos().get(0);
		assertEquals("Trip", memo.getName());
		assertEquals(Memo.Type.LIST, memo.getType());
		assertEquals(Arrays.asList("stove", "big map", "tent"), taskNames(memo));
		// 0 of 3 counts checked tasks among the three stored.
		assertEquals(Arrays.asList("Trip", "0 of 3"), homeList(home));
	}

	@Test
	public void blankNameGetsNumberedDefault() throws Exception {
		// With one memo already stored the unnamed note becomes Note 2; Old is a list, so the
		// number is not a count of notes alone.
		AppTestSupport.saveMemo("Old", Memo.Type.LIST, null, 0);
		Activity home = AppTestSupport.launch().get();
		Activity edit = AppTestSupport.openEdit(home, R.id.menu_new_note);
		type(edit, R.id.edit_desc, "call Bob");
		AppTestSupport.save(edit);

		assertEquals("Note 2", memos().get(1).getName());
		assertEquals(Arrays.asList("Note 2", "call Bob", "Old"), homeList(home));
	}

	/**
	 * Opens the pager straight on the memo through its selected-id extra, skipping the home list.
	 */
	private static Activity openPager(Activity home, Memo memo) throws Exception {
		Activity pager = Robolectric.buildActivity(MemoPagerActivity.class, new Intent(home, MemoPagerActivity.class)
				.putExtra(MemoPagerActivity.EXTRA_SELECTED_ID, memo.getId())).setup().get();
		AppTestSupport.settle();
		return pager;
	}

	@Test
	public void pagerEditLoadsAndSavesNoteAndList() throws Exception {
		Memo trip = AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 0, "tent", true, "map", false);
		Memo idea = AppTestSupport.saveMemo("Idea", Memo.Type.NOTE, "draft", 1);
		Activity home = AppTestSupport.launch().get();
		Activity pager = openPager(home, idea);
		// Edit in the pager opens the editor on the shown memo, with its fields filled from the
		// stored note.
		Activity edit = AppTestSupport.openEdit(pager, R.id.menu_edit);
		assertEquals("draft", ((EditText) edit.findViewById(R.id.edit_desc)).getText().toString());
		type(edit, R.id.edit_desc, "final");
		AppTestSupport.save(edit);
		assertEquals(Arrays.asList("Idea", "final"), AppTestSupport.texts(AppTestSupport.page(pager)));

		pager = openPager(home, trip);
		edit = AppTestSupport.openEdit(pager, R.id.menu_edit);
		assertEquals("Trip", ((EditText) edit.findViewById(R.id.edit_name)).getText().toString());
		assertEquals(Arrays.asList("tent", "Delete", "map", "Delete"), AppTestSupport.texts(edit.findViewById(R.id.list_addedit)));

		type(edit, R.id.edit_name, "Hike");
		// Row 1 is map, so only tent is left of the old tasks; boots, typed in the task field, is
		// stored as a new one on save.
		row(edit, 1).findViewById(R.id.image_remove).performClick();
		type(edit, R.id.edit_task, "boots");
		AppTestSupport.save(edit);

		List<String> names = new ArrayList<>();
		for (Task t : AppTestSupport.app().getDBHelper().getDao(Task.class).queryForAll()) {
			// Each task reads as name, + when checked, @ and parent id: tent+@1 keeps its check,
			// and both tasks belong to Trip, stored first with id 1.
			names.add(t.getName() + (t.isChecked() ? "+" : "") + "@" + t.getParentId());
		}
		assertEquals(Arrays.asList("boots@1", "tent+@1"), names);
		assertEquals("Hike", memos().get(0).getName());
		// Idea, order 1, stays above Hike, whose 1 of 2 is the checked tent out of tent and boots.
		assertEquals(Arrays.asList("Idea", "final", "Hike", "1 of 2"), homeList(home));
		assertEquals(Arrays.asList("Hike", "1 of 2", "boots", "tent"), AppTestSupport.texts(AppTestSupport.page(pager)));
	}

	@Test
	public void backAndSavingStateWhileMemoLoads() throws Exception {
		Memo trip = AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 0, "tent", false);
		Memo idea = AppTestSupport.saveMemo("Idea", Memo.Type.NOTE, "draft", 1);
		Activity home = AppTestSupport.launch().get();
		// Holding ORMLite's DAO lookup keeps the loaders waiting, as on a slow database.
		synchronized (DaoManager.class) {
			// For each memo type, one editor has its state saved while its memo is still unloaded,
			// and a second is backed out of; with nothing loaded, Back finishes at once without a
			// dialog.
			for (Memo memo : new Memo[] {trip, idea}) {
				EditActivity.startActivity(home, memo.getType(), memo.getId());
				Intent intent = shadowOf(AppTestSupport.app()).getNextStartedActivity();
				Robolectric.buildActivity(EditActivity.class, intent).setup().pause().saveInstanceState(new Bundle());
				Activity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
				edit.onBackPressed();
				assertTrue(edit.isFinishing());
			}
		}
		// Once the lock is released, the waiting loaders can finish.
		AppTestSupport.settle();
	}

	/** Presses Back on the edit screen and returns the "Save changes?" dialog it opens. */
	private static AlertDialog back(Activity edit) throws Exception {
		// Settling lets the discardDialog fragment be added before it is looked up by tag.
		edit.onBackPressed();
		AppTestSupport.settle();
		return (AlertDialog) ((DialogFragment) ((FragmentActivity) edit).getSupportFragmentManager()
				.findFragmentByTag("discardDialog")).getDialog();
	}

	@Test
	public void backAsksBeforeDiscarding() throws Exception {
		Activity home = AppTestSupport.launch().get();
		Activity edit = AppTestSupport.openEdit(home, R.id.menu_new_note);
		// An untouched new note closes without a dialog.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());

		// Negative is -2 and positive is -1, so the names are Draft -2 and Draft -1; both buttons
		// finish the screen.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			edit = AppTestSupport.openEdit(home, R.id.menu_new_note);
			type(edit, R.id.edit_name, "Draft " + button);
			AlertDialog alert = back(edit);
			assertFalse(edit.isFinishing());
			assertEquals(edit.getString(R.string.edit_dialog_message),
					((TextView) alert.findViewById(android.R.id.message)).getText().toString());
			alert.getButton(button).performClick();
			AppTestSupport.settle();
			assertTrue(edit.isFinishing());
		}
		edit = AppTestSupport.openEdit(home, R.id.menu_new_note);
		type(edit, R.id.edit_name, "Dropped");
		// Cancel closes without asking.
		edit.getActionBar().getCustomView().findViewById(R.id.button_cancel).performClick();
		AppTestSupport.settle();
		assertTrue(edit.isFinishing());

		// Only Draft -1 is stored: the positive button saved it, while the negative button and
		// Cancel dropped theirs.
		assertEquals(1, memos().size());
		assertEquals(Arrays.asList("Draft -1"), homeList(home));

		// A task renamed in a saved list also asks: No keeps the old name, Yes stores the new one.
		Memo list = AppTestSupport.saveMemo("Groceries", Memo.Type.LIST, null, 1, "milk", false, "bread", false);
		Activity pager = openPager(home, list);
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			edit = AppTestSupport.openEdit(pager, R.id.menu_edit);
			rename(edit, 0, "oat milk");
			back(edit).getButton(button).performClick();
			AppTestSupport.settle();
			// Each pass reopens the stored list, so after No the first task is still milk, and
			// after Yes it is oat milk.
			assertEquals(Arrays.asList(button == DialogInterface.BUTTON_POSITIVE ? "oat milk" : "milk", "bread"), taskNames(list));
		}
		// The pager shows the rename that was saved.
		assertTrue(AppTestSupport.texts(AppTestSupport.page(pager)).contains("oat milk"));
	}
}
