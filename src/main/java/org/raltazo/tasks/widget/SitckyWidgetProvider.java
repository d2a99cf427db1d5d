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
        // These literals hold the same values as CheckListWidgetService's ACTION_UPDATE_WIDGET and
        // EXTRA_WIDGETS_ID; keep them in step.
        intent.setAction("actionUpdateWidget");
        intent.putExtra("extraWidgetId", appWidgetIds);

        context.startService(intent);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, StickyWidgetService.class);
        // Same value as CheckListWidgetService.ACTION_DELETE_WIDGET.
        intent.setAction("actionDeleteWidget");
        intent.putExtra("extraWidgetId", appWidgetIds);

        context.startService(intent);
        super.onDeleted(context, appWidgetIds);
    }
    
}
