/*
 * Creates one CheckListFactory per adapter intent, passing on the sticky id and widget id that
 * CheckListWidgetService put into that intent; a missing extra arrives as -1.
 */
package org.raltazo.tasks.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CheckListWidgetRemoteViewService extends RemoteViewsService {
    public static final String EXTRA_STICKY_ID = "extraStickyId";
    public static final String EXTRA_WIDGET_ID = "extraWidgetId";
    
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CheckListFactory(this, intent.getLongExtra(EXTRA_STICKY_ID, -1),
                intent.getIntExtra(EXTRA_WIDGET_ID, -1));
    }
}
