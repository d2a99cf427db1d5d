/*
 * Sets up the app process: sets the sysLog properties to debug values, calls
 * Updater.updateFontScale, and schedules an hourly broadcast to TimeChangeReceiver. It also hands
 * out the shared ORMLite helper, MemoDataBaseHelper, through the base class methods.
 */
package org.raltazo.tasks.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.arellomobile.android.anlibsupport.app.AnLibApplication;
import com.arellomobile.android.anlibsupport.app.DBHelperApplication;
import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import org.raltazo.tasks.widget.Updater;

public class MemoApplication extends AnLibApplication implements DBHelperApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        System.setProperty("sysLog.Mode", "sysLog.Debug");
        System.setProperty("sysLog.ModeGlobal", "sysLog.Debug");
        System.setProperty("sysLog.Level", "sysLog.Debug");

        Updater.updateFontScale(getApplicationContext());

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, TimeChangeReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this receiver, so an alarm
        // set by an earlier process start no longer fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // ELAPSED_REALTIME alarms are scheduled against the elapsed-realtime clock
        if (SdkVersionUtils.GE_KITKAT) {
            // The first broadcast is due now and then about once an hour; from KitKat on
            // setInexactRepeating lets the system batch it.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pendingIntent);
        }
    }

    @Override
    public Class<? extends OrmLiteSqliteOpenHelper> getDBHelperClass() {
        // Tells the base class which helper to create; getDBHelper casts to that class, so the two
        // must agree.
        return MemoDataBaseHelper.class;
    }

    @Override
    public MemoDataBaseHelper getDBHelper() {
        return (MemoDataBaseHelper) getDBHelperInternal();
    }

    @Override
    public void releaseDBHelper() {
        releaseDBHelperInternal();
    }
}
