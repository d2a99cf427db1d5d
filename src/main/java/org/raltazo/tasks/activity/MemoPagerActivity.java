/*
 * Hosts the memo pager full screen, with an Up arrow back to the home screen. The pager fragment
 * is created once, seeded with the selected id when one was passed, and found again by tag when
 * the activity is recreated. Up relaunches home with clear-top and closes this screen.
 */
package org.raltazo.tasks.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.arellomobile.android.anlibsupport.inject.InjectExtra;
import com.arellomobile.android.anlibsupport.inject.InjectFragment;

import org.raltazo.tasks.R;
import org.raltazo.tasks.fragment.MemoPagerFragment;
import org.raltazo.tasks.interfaces.StickyPagerConatiner;

@SuppressWarnings("deprecation")
public class MemoPagerActivity extends BaseMemoActivity implements StickyPagerConatiner {

	public static final String EXTRA_SELECTED_ID = "extraSelectedId";
	public static final String EXTRA_SELECTED_POSITION = "extraSelectedPosition";

	private static final String FRAGMENT_MEMO_PAGER = "fragmentMemoPager";

	// ///////////////////////////////////////////////////////////////////////
	// Injected variables
	@InjectFragment(R.id.frag_pager_view_stickys)
	private MemoPagerFragment mPagerFragment;
	@InjectExtra(value = EXTRA_SELECTED_ID, optional = true)
	private long mMemoSelectedId = -1L;

	// ///////////////////////////////////////////////////////////////////////
	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A recreated activity already has the tagged fragment restored, so adding it again would
		// stack a second pager.
		if (!hasFragment(FRAGMENT_MEMO_PAGER)) {
			// Ids of 0 or below, including the -1L default, are passed as null, meaning no
			// preselected memo.
			mPagerFragment = MemoPagerFragment.newInstance(mMemoSelectedId > 0 ? mMemoSelectedId : null);
			addFragment(FRAGMENT_MEMO_PAGER, mPagerFragment, android.R.id.content);
		} else {
			mPagerFragment = (MemoPagerFragment) findFragment(FRAGMENT_MEMO_PAGER);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Actionbar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP returns to a home instance already in the task, closing the activities
			// above it, instead of stacking a new home on top.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	// ///////////////////////////////////////////////////////////////////////
	// IMPLEMENT INTERFACE
	@Override
	public void onPagerItemSelected(int position) {
		// nothing
	}

}
