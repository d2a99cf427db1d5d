package org.raltazo.tasks;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app through its launcher intent under Robolectric and
 * prints what the home screen shows. Left out of the test run (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity home = AppTestSupport.launch().get();
		System.out.println("Started " + home.getClass().getName() + "; the screen shows:");
		for (String text : AppTestSupport.texts(home.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
