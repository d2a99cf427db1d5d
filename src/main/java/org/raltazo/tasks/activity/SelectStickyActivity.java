/*
 * When the user picks a memo for a sticky widget, has the sticky widget service create that widget
 * for the memo id, then returns the widget id as an OK result and closes.
 */
package org.raltazo.tasks.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.raltazo.tasks.widget.StickyWidgetService;

public class SelectStickyActivity extends WidgetSelectActivity {

	// ///////////////////////////////////////////////////////////////////////
	// IMPLEMENT INTERFACE
	@Override
	public void onListItemSelected(int position, long id) {
		Intent servIntent = new Intent(this, StickyWidgetService.class);
		servIntent.setAction(StickyWidgetService.ACTION_CREATE_WIDGET);
		// A one-element array holding only the widget being configured.
		servIntent.putExtra(StickyWidgetService.EXTRA_WIDGETS_ID, new int[] { getWidgetId() });
		servIntent.putExtra(StickyWidgetService.EXTRA_STICKY_ID, id);
		startService(servIntent);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
		// Overrides the canceled result set by the base class before the screen finishes.
		setResult(RESULT_OK, resultValue);

		finish();
	}

}
