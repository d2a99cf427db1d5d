package org.raltazo.tasks.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;

import org.raltazo.tasks.R;
import org.raltazo.tasks.pref.RootActivity;

/**
 * Base of the app's screens: tells whether the list and the pager are shown side by side, offers
 * the settings screen in the menu, and applies the behaviour settings (keep the screen on,
 * orientation).
 */
public class BaseMemoActivity extends AnLibActivity {

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean(getString(R.string.keep_screen_on_key), false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		String orientation = prefs.getString(getString(R.string.pref_orientation), getString(R.string.orientation_val_auto));
		if (orientation.equals(getString(R.string.orientation_val_portret))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals(getString(R.string.orientation_val_landscape))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * True when the layout holds both the memo list and the pager (the tablet home layout).
	 */
	public boolean isMultiWindows() {
		return hasFragment(R.id.frag_stickys_list) && hasFragment(R.id.frag_pager_view_stickys);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_root, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, RootActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
