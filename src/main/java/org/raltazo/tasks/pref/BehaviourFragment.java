/*
 * Settings screen for behaviour preferences that only seeds defaults, inflates the XML and closes
 * the activity on Up, with no change listeners.
 */
package org.raltazo.tasks.pref;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.raltazo.tasks.R;

@TargetApi(11)
public class BehaviourFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        // Defaults are written first, so every key in the XML has a stored value before the screen
        // is shown; readAgain false skips keys already set.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.behaviour_prefs, false);
        addPreferencesFromResource(R.xml.behaviour_prefs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the host activity, the same way AppearanceFragment handles it.
            getActivity().finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
