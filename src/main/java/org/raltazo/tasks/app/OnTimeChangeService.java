/*
 * Handles the hourly time-change work on the IntentService worker thread. When the theme setting
 * is automatic day and night, it works out whether the current hour is dark and refreshes the
 * widget themes only when that differs from the value stored last time. The stored flag is also
 * read back by getLastAutoTheme, and startService is how the work is started.
 */
package org.raltazo.tasks.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.util.Calendar;

import org.raltazo.tasks.R;
import org.raltazo.tasks.widget.Updater;

public class OnTimeChangeService extends IntentService {

    private static final String PREF_LAST_THEME = "prefLastTheme";

    public OnTimeChangeService() {
        super("OnTimeChangeMemoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SysLog.e("OnTimeChangeService", "onHandleIntent");

        if (isCurentThemeAuto(this)) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Dark covers hours 20 to 23 and 0 to 5: hour 19 gives light, 20 dark, 5 dark and 6
            // light. The non-short-circuit | gives the same result as || here.
            boolean dark = hour > 19 | hour < 6;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean lastDark = sharedPreferences.getBoolean(PREF_LAST_THEME, false);

            // Refreshes on the first run, when nothing is stored yet, and whenever dark differs
            // from the stored value; commit writes synchronously before the next intent is
            // handled.
            if (!sharedPreferences.contains(PREF_LAST_THEME) || (dark && !lastDark) || (!dark && lastDark)) {
                Updater.updateWidgetsTheme(this);
                sharedPreferences.edit().putBoolean(PREF_LAST_THEME, dark).commit();
            }
        }
    }

    public static boolean isCurentThemeAuto(Context context) {
        // An unset preference counts as automatic, since the automatic value is the default.
        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.theme_key), context.getString(R.string.theme_auto_day_night_value));
        return theme.equals(context.getString(R.string.theme_auto_day_night_value));
    }

    public static boolean getLastAutoTheme(Context context) {
        // Gives false until a run has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_LAST_THEME, false);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, OnTimeChangeService.class));
    }
}
