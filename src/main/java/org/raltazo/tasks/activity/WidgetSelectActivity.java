/*
 * Base for widget configuration screens shown as a titleless dialog. It reads the widget id from
 * the launch intent, cancels by default, and shows the memo list so that subclasses handle a pick
 * in onListItemSelected. A New button opens a single-choice type dialog, and its pick opens the
 * editor for a new list or note. The options menu offers the same two actions, and subclasses read
 * the id through getWidgetId.
 */
package org.raltazo.tasks.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.fragment.MemoListFragment;
import org.raltazo.tasks.interfaces.StickyListContainer;

public abstract class WidgetSelectActivity extends BaseMemoActivity implements StickyListContainer,
		AnLibDialogFragment.OnDialogEventListener {

	private static final String TAG_SELECT_TYPE_DIALOG = "SelectType";
	private static final String FRAG_MEMO_LIST = "fragMemoList";

	// ///////////////////////////////////////////////////////////////////////
	// Variables
	// ///////////////////////////////////////////////////////////////////////
	private int mAppWidgetId;
	/**
	 * Last index chosen in the type dialog; it starts at 0 and preselects that item when the
	 * dialog opens again.
	 */
	private int mSelectedItem;

	// ///////////////////////////////////////////////////////////////////////
	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView, otherwise the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_home_dialog);

		// Get the Intent that started this activity and extract the widget id
		final Intent intent = getIntent();

		// The result stays canceled until a subclass sets OK, so leaving by Back abandons the
		// widget.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent
		Bundle extras = intent.getExtras();
		// Without extras the field keeps its default 0 and the check below is skipped.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// check
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
				// return keeps the fragment and button setup from running on a finishing activity.
				return;
			}
		}

		// The tag guard lets a recreated activity reuse the restored list instead of adding a
		// second one.
		if (!hasFragment(FRAG_MEMO_LIST)) {
			addFragment(FRAG_MEMO_LIST, MemoListFragment.newInstance(false), R.id.frag_stickys_list);
		}

		findViewById(R.id.butt_new).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current mSelectedItem is passed as the checked item, so the previous pick
				// shows as selected.
				getDialogShower()
						.showSingleChoiceDialog(TAG_SELECT_TYPE_DIALOG, 0, 0, 0, R.array.dialog_select_type,
								mSelectedItem);
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////
	// IMPLEMENT INTERFACE
	@Override
	public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
		if (dialogFragment.getTag().equals(TAG_SELECT_TYPE_DIALOG)) {
			// -5: an item of the single choice list was selected
			if (event.getAction() == -5) {
				mSelectedItem = (Integer) event.getData();
				dialogFragment.dismiss();
				// The field keeps the dialog index for the next opening. The index gives the memo
				// type: index 0 gives 1 (check list), any other gives 2 (note).
				EditActivity.startActivity(this, mSelectedItem == 0 ? Memo.Type.LIST : Memo.Type.NOTE, -1L);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home_act, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		// Uses the same menu resource as the home screen; its share item falls to the superclass
		// here.
		case R.id.menu_new_list:
			EditActivity.startActivity(this, Memo.Type.LIST, -1L);
			res = true;
			break;
		case R.id.menu_new_note:
			EditActivity.startActivity(this, Memo.Type.NOTE, -1L);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Getters / Setters
	protected int getWidgetId() {
		// Holds 0 when the launch intent had no extras.
		return mAppWidgetId;
	}

}
