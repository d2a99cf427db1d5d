/*
 * Relays the system's widget updates and deletions to StickyWidgetService. Each callback puts the
 * affected widget ids under EXTRA_WIDGETS_ID, sets the update or delete action and starts that
 * service, so no widget work runs inside the broadcast receiver itself.
 */
package org.raltazo.tasks.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class SitckyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The update is performed in a service
        Intent intent = new Intent(context, StickyWidgetService.class);
        intent.setAction(StickyWidgetService.ACTION_UPDATE_WIDGET);
        intent.putExtra(StickyWidgetService.EXTRA_WIDGETS_ID, appWidgetIds);

        context.startService(intent);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Called after widgets are removed from the home screen; only their ids are passed on.
        Intent intent = new Intent(context, StickyWidgetService.class);
        intent.setAction(StickyWidgetService.ACTION_DELETE_WIDGET);
        intent.putExtra(StickyWidgetService.EXTRA_WIDGETS_ID, appWidgetIds);

        context.startService(intent);
        super.onDeleted(context, appWidgetIds);
    }
    
}
