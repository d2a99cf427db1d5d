/*
 * Serves as the main screen. On a phone, an incoming memo id sends the user straight to the pager
 * screen and this one closes. Otherwise it shows the home layout and runs a loader that decides
 * whether to offer a rating dialog. Menu items open the editor for a new list or note, or send a
 * share text. A list tap either notifies the other pane through Eventer in multi-window mode or
 * opens the pager at the tapped position. A positive answer in the rating dialog opens this
 * package's store page, with a toast if no app can handle it.
 */
package org.raltazo.tasks.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.inject.InjectExtra;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;

import org.raltazo.tasks.R;
import org.raltazo.tasks.app.Eventer;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.fragment.RateUsDialogFragment;
import org.raltazo.tasks.interfaces.StickyListContainer;
import org.raltazo.tasks.interfaces.StickyPagerConatiner;
import org.raltazo.tasks.loader.CheckNeedShowRateDialogLoader;

public class HomeActivity extends BaseMemoActivity implements StickyListContainer, StickyPagerConatiner,
		AnLibDialogFragment.OnDialogEventListener {

	/**
	 * Extra key for a memo id; it has the same string value as the pager activity's id extra.
	 */
	public static final String EXTRA_SELECTED_ID = "extraSelectedId";

	private static final String TAG_DIALOG_RATE_US = "tagDialogRateUs";

	// ///////////////////////////////////////////////////////////////////////
	// Injected variables
	@InjectExtra(value = EXTRA_SELECTED_ID, optional = true)
	private long mStickId = -1L;

	/**
	 * Injected loader id; onLoaderComplete compares results against it to recognise the rating
	 * check.
	 */
	@InjectLoaderId
	private int mCheckNeedShowRateDialogLoaderId;

	// ///////////////////////////////////////////////////////////////////////
	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1L is the default when the optional extra is absent. A phone with an id goes straight
		// to the pager, while a tablet stays on this screen even when an id was passed.
		if (mStickId != -1L && !getResources().getBoolean(R.bool.isTablet)) {
			// start pager activity
			startActivity(new Intent(this, MemoPagerActivity.class).putExtra(MemoPagerActivity.EXTRA_SELECTED_ID, mStickId));
			// finish keeps this screen from staying below the pager on the back stack.
			finish();
		} else {
			setContentView(R.layout.act_home);
			// The loader runs only on the path that shows the layout; its Boolean result arrives
			// in onLoaderComplete.
			restartLoader(mCheckNeedShowRateDialogLoaderId, new CheckNeedShowRateDialogLoader(this));
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Action bar
	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home_act, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case R.id.menu_new_list:
			EditActivity.startActivity(this, Memo.Type.LIST, -1L);
			res = true;
			break;
		case R.id.menu_new_note:
			EditActivity.startActivity(this, Memo.Type.NOTE, -1L);
			res = true;
			break;
		case R.id.menu_share:
			// In multi-window mode the share item is not handled here and passes to the
			// superclass.
			if (!isMultiWindows()) {
				startActivity(createShareIntent());
				res = true;
			} else {
				res = super.onOptionsItemSelected(item);
			}
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * Builds a plain-text send intent with its subject from a string resource and a body that is a
	 * store link ending in this app's package name.
	 */
	private Intent createShareIntent() {
		Intent res = new Intent(Intent.ACTION_SEND);
		res.setType("text/plain");
		res.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_msg));
		res.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

		return res;
	}

	// ///////////////////////////////////////////////////////////////////////
	// STICKYS
	@Override
	public void onListItemSelected(int position, long id) {
		// With several panes shown, the selection goes out as a list-source event carrying only
		// the position; on both branches the pager is reached by position, not by the id argument.
		if (isMultiWindows()) {
			Eventer.sendSelectedChange(this, Eventer.Source.LIST, position);
		} else {
			startActivity(new Intent(this, MemoPagerActivity.class).putExtra(MemoPagerActivity.EXTRA_SELECTED_POSITION,
					position));
		}
	}

	// STICKYS
	// ///////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////
	// Loaders
	@Override
	public void onLoaderComplete(int id, Object object) {
		super.onLoaderComplete(id, object);

		if (id == mCheckNeedShowRateDialogLoaderId) {
			// Destroying the loader first means it delivers no further results for this id.
			destroyLoader(id);
			// The result for this id is expected to be a non-null Boolean.
			if ((Boolean) object) {
				// The tag given here is what onDialogEvent later matches to recognise this
				// dialog's button events.
				getDialogShower().showDialogLoss(TAG_DIALOG_RATE_US, RateUsDialogFragment.class,
						R.string.rateus_dialog_title, 0, R.string.rateus_dialog_positive, R.string.rateus_dialog_negative);
			}
		}
	}

	// Loaders
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
		if (dialogFragment.getTag().equals(TAG_DIALOG_RATE_US)) {
			// Only the positive button acts; negative and other events are ignored.
			if (event.getAction() == Dialog.BUTTON_POSITIVE) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.rateus_error_message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Required by the pager container interface; nothing happens here.
	 */
	@Override
	public void onPagerItemSelected(int position) {
	}
}
