/*
 * Receives a broadcast, logs it, and starts OnTimeChangeService only when
 * OnTimeChangeService.isCurentThemeAuto reports true for the given context; otherwise the
 * broadcast is ignored.
 */
package org.raltazo.tasks.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.arellomobile.android.anlibsupport.logger.SysLog;

public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SysLog.e("TimeChangeReceiver", "onReceive");
        if (OnTimeChangeService.isCurentThemeAuto(context)) {
            OnTimeChangeService.startService(context);
        }
    }
}
