/*
 * Settings screen for appearance preferences that passes theme and font-scale changes to Updater.
 * Each change listener posts its update to a Handler instead of running it inline, then accepts
 * the change. The Up button closes the host activity.
 */
package org.raltazo.tasks.pref;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.raltazo.tasks.R;
import org.raltazo.tasks.widget.Updater;

@TargetApi(11)
public class AppearanceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        final Activity activity = getActivity();

        // Defaults from the XML are written before inflating, so unset keys have stored values;
        // readAgain false skips this once defaults have already been applied.
        PreferenceManager.setDefaultValues(activity, R.xml.appearance_prefs, false);
        addPreferencesFromResource(R.xml.appearance_prefs);

        Preference pref = findPreference(activity.getString(R.string.theme_key));
        // Created in onCreate, so posted work runs on the main thread's looper.
        final Handler h = new Handler();
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Posting defers the update until after this listener has returned true and the
                // new value has been stored.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Updater.updateWidgetsTheme(getActivity());
                    }
                });

                // Returning true lets the preference store the new value; returning false would
                // reject it.
                return true;
            }
        });

        pref = findPreference(activity.getString(R.string.font_scale_key));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Updater.updateFontScale(getActivity());
                    }
                });

                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the host activity rather than navigating to a parent screen.
            getActivity().finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
