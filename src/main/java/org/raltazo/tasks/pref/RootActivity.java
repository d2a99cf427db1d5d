/*
 * Top-level settings activity that builds its headers from root_prefs and opens either the
 * appearance or the behaviour fragment. It refreshes the font scale when created, and closes when
 * the Up button is pressed.
 */
package org.raltazo.tasks.pref;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.widget.Updater;

public class RootActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Runs on every creation, so the font scale is reapplied each time settings open.
        Updater.updateFontScale(getApplicationContext());

        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be shown; PreferenceActivity refuses any other
        // fragment name.
        return AppearanceFragment.class.getName().equals(fragmentName)
                || BehaviourFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.root_prefs, target);
    }
}
