/*
 * Feeds a ViewPager with one details fragment per memo, choosing the list or note fragment by memo
 * type. It tracks the fragment shown as the primary page and reports memo colors and page titles.
 * updateData swaps in a new list. getItemPosition then keeps fragments whose memo id is still
 * present and drops the rest, so the pages follow the new order.
 */
package org.raltazo.tasks.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.fragment.DetailsFragment;
import org.raltazo.tasks.fragment.DetailsListFragment;
import org.raltazo.tasks.fragment.DetailsNoteFragment;

@SuppressWarnings("deprecation")
public class MemoPagerAdapter extends FragmentPagerAdapter implements ColoredAdapter {

	private final Context mContext;

	/**
	 * Set on each setPrimaryItem call; it is null until the pager has chosen a primary page.
	 */
	private DetailsFragment mCurrentFragment;

	private List<Memo> mMemos;

	public MemoPagerAdapter(Context context, FragmentManager fm, List<Memo> memos) {
		super(fm);

		this.mContext = context;
		mMemos = memos;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment res;

		Memo memo = mMemos.get(position);

		// 1 - check list, 2 - note
		if (memo.getType() == Memo.Type.LIST) {
			res = DetailsListFragment.newInstance(memo.getId());
		} else if (memo.getType() == Memo.Type.NOTE) {
			res = DetailsNoteFragment.newInstance(memo.getId());
		} else {
			// Any other type is rejected, so every memo must be a list or a note.
			throw new UnsupportedOperationException();
		}

		return res;
	}

	public void updateData(List<Memo> memos) {
		mMemos = memos;
		notifyDataSetChanged();
	}

	// ///////////////////////////////////////////////////////////////////////

	@Override
	public int getCount() {
		return mMemos.size();
	}

	@Override
	public long getItemId(int position) {
		// Memo ids serve as item ids, which FragmentPagerAdapter uses to tag its fragments, so a
		// memo keeps its fragment when its position changes.
		return mMemos.get(position).getId();
	}

	public Memo getMemo(int position) {
		// Returns null past the end instead of throwing.
		return position >= getCount() ? null : mMemos.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Example: position 0 of 3 memos gives the format arguments 1 and 3.
		return String.format(mContext.getString(R.string.number_indicator), (position + 1), getCount());
	}

	@Override
	public int getColor(int position) {
		// A position past the end is clamped to the last memo; for example, position 5 with 3
		// memos reads memo 2.
		int p = position >= getCount() ? getCount() - 1 : position;

		return mMemos.get(p).getColor();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The cast assumes every page fragment is a DetailsFragment.
		mCurrentFragment = (DetailsFragment) object;
	}

	// ///////////////////////////////////////////////////////////////////////

	public int getMemoType(int position) {
		return mMemos.get(position).getType();
	}

	public DetailsFragment getCurrentFragment() {
		return mCurrentFragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager remove the page and recreate it. A page whose memo is
		// still listed keeps its fragment; both page types hold the memo id as "argMemoId".
		int res = POSITION_NONE;

		// Linear search by id where the first match wins, so duplicate ids map to the earlier
		// position.
		for (int j = 0; j < mMemos.size(); j++) {
			Memo memo = mMemos.get(j);

			if (memo.getId() == ((Fragment) object).getArguments().getLong("argMemoId")) {
				res = j;
				break;
			}
		}
		return res;
	}
}
