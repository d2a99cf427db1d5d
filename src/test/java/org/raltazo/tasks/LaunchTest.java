/*
 * Launches the app twice under Robolectric. With no memos, the home window must show the
 * empty-state string. After a note and a list are saved, a fresh launch must list both in the
 * order that the last saveMemo argument sets.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltazo.tasks.activity.HomeActivity;
import org.raltazo.tasks.data.Memo;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsEmptyTextThenMemosByOrder() throws Exception {
		Activity home = AppTestSupport.launch().get();
		assertTrue(home instanceof HomeActivity);
		View decor = home.getWindow().getDecorView();
		assertTrue(AppTestSupport.texts(decor).contains(home.getString(R.string.no_stickies_yet)));

		AppTestSupport.saveMemo("Shopping", Memo.Type.NOTE, "eggs", 0);
		AppTestSupport.saveMemo("Trip", Memo.Type.LIST, null, 1, "tent", true, "map", false);

		// A second launch is needed so that the home list loads the memos saved after the first
		// one. The list row shows one checked task of two as "1 of 2", and Trip, saved with 1,
		// comes before Shopping, saved with 0.
		home = AppTestSupport.launch().get();
		List<String> texts = AppTestSupport.texts(home.findViewById(R.id.list_stickies));
		assertEquals(Arrays.asList("Trip", "1 of 2", "Shopping", "eggs"), texts);
	}
}
