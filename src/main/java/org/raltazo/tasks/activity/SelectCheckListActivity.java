/*
 * When the user picks a check list for a widget, asks the check list widget service to create that
 * widget for the picked memo id, then returns the widget id as an OK result and closes.
 */
package org.raltazo.tasks.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.raltazo.tasks.widget.CheckListWidgetService;

public class SelectCheckListActivity extends WidgetSelectActivity {

	// ///////////////////////////////////////////////////////////////////////
	// IMPLEMENT INTERFACE
	@Override
	public void onListItemSelected(int position, long id) {
		Intent servIntent = new Intent(this, CheckListWidgetService.class);
		servIntent.setAction(CheckListWidgetService.ACTION_CREATE_WIDGET);
		// The service takes an array of widget ids; here it holds only the one being configured.
		servIntent.putExtra(CheckListWidgetService.EXTRA_WIDGETS_ID, new int[] { getWidgetId() });
		servIntent.putExtra(CheckListWidgetService.EXTRA_STICKY_ID, id);
		startService(servIntent);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
		// Replaces the RESULT_CANCELED set in the base onCreate, so the widget host keeps the new
		// widget.
		setResult(RESULT_OK, resultValue);

		finish();
	}

}
