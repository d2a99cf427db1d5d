/*
 * Shows every memo from GetAllMemoLoader as a page of a ViewPager, with an options menu that acts
 * on the current page. The start page comes from a memo id argument, an activity extra or saved
 * state. Each load resolves that choice to a position and clamps it into range. Menu items are
 * shown or hidden from the adapter's presence and the current memo's checked state.
 * onLoaderComplete and onPageSelected rebuild the menu through invalidateOptionsMenu. Delete and
 * the complete toggles start workers, and selection events from the list or a save move the pager
 * to another page.
 */
package org.raltazo.tasks.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectExtra;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.util.Collections;
import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.activity.EditActivity;
import org.raltazo.tasks.activity.HomeActivity;
import org.raltazo.tasks.activity.MemoPagerActivity;
import org.raltazo.tasks.adapter.MemoPagerAdapter;
import org.raltazo.tasks.adapter.StickyPageTransformer;
import org.raltazo.tasks.app.Eventer;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.loader.GetAllMemoLoader;
import org.raltazo.tasks.worker.RemoveMemoWorker;
import org.raltazo.tasks.worker.UpdateCompleteMemoWorker;

@Service(AnLibWorkerService.class)
public class MemoPagerFragment extends BaseMemoFragment implements AbsLoader.LoaderListener,
		ViewPager.OnPageChangeListener, AnLibDialogFragment.OnDialogEventListener {


	public static final String TAG_DIALOG_REMOVE = "tagDialogRemove";
	private static final String WORKER_REMOVE_MEMO = "workerRemoveMemo";
	private static final String WORKER_UPDATE_COMPLETE_MEMO_DETAILS = "workerUpdateCompleteMemoDetails";
	private static final String ARG_SELECTED_MEMO_ID = "argSelectedMemoId";

	@InjectLoaderId
	private int mMemosLoaderId;

	@InjectView(R.id.pager_stickies)
	private ViewPager mMemoPager;

	/**
	 * A value above zero is a memo id whose position is looked up on the next load; it is then set
	 * to -1 so that later loads do not jump back.
	 */
	@InjectArgument(optional = true, value = ARG_SELECTED_MEMO_ID)
	@InjectSavedState
	private long mSelecteMemoId;

	/**
	 * Page index shown; defaults to 0 when the activity supplies no extra.
	 */
	@InjectExtra(optional = true, value = MemoPagerActivity.EXTRA_SELECTED_POSITION)
	@InjectSavedState
	private int mSelectedItem = 0;

	@InjectSavedState
	private boolean mInitialPosApplied = false;

	/**
	 * Kept so onLoaderComplete can show or hide them when the number of memos changes.
	 */
	private MenuItem mDeleteMenu;
	private MenuItem mEditMenu;

	private MemoPagerAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the fragment's onCreateOptionsMenu is not called.
		setHasOptionsMenu(true);

		subscribeToEvents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_pager_memo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mMemoPager.setOnPageChangeListener(this);
		initLoader(mMemosLoaderId, new GetAllMemoLoader(getActivity()));
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_pager_frag, menu);
		mDeleteMenu = menu.findItem(R.id.menu_delete);
		mEditMenu = menu.findItem(R.id.menu_edit);
		// Without an adapter there is no memo to edit or delete; onLoaderComplete shows them.
		mDeleteMenu.setVisible(mAdapter != null);
		mEditMenu.setVisible(mAdapter != null);

		MenuItem complete = menu.findItem(R.id.menu_complete),
				uncomplete = menu.findItem(R.id.menu_uncomplete);

		// Either item may be missing from the menu, in which case the toggles are left alone.
		if (complete != null && uncomplete != null) {
			if (mAdapter != null) {
				// The toggle follows the memo at mSelectedItem; when it is null, the inflated
				// visibility stays.
				Memo memo = mAdapter.getMemo(mSelectedItem);

				if (memo != null) {
                    if (memo.isChecked()) {
                        complete.setVisible(false);
                        uncomplete.setVisible(true);
                    } else {
                        uncomplete.setVisible(false);
                        complete.setVisible(true);
                    }
                }
			} else {
				complete.setVisible(false);
				uncomplete.setVisible(false);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_list:
				EditActivity.startActivity(getActivity(), Memo.Type.LIST, -1L);
				return true;
			case R.id.menu_new_note:
				EditActivity.startActivity(getActivity(), Memo.Type.NOTE, -1L);
				return true;
			case R.id.menu_share:
				// With no memos there is nothing to share.
				if (mAdapter != null) {
					// The share intent comes from the fragment of the page now showing.
					Intent shareIntent = mAdapter.getCurrentFragment().createShareIntent();
					startActivity(Intent.createChooser(shareIntent, getAnLibActivity().getString(R.string.share_title)));
				}
				return true;
			case R.id.menu_edit: {
				// Editing uses the pager's current item, and its type and id come from the
				// adapter.
				if(mAdapter != null && mAdapter.getCount() > 0) {
					int currentItem = mMemoPager.getCurrentItem();
					EditActivity.startActivity(getActivity(), mAdapter.getMemoType(currentItem), mAdapter.getItemId(currentItem));
					return true;
				}
			}
			// falls through to delete when there is nothing to edit
			case R.id.menu_delete: {
				AnLibDialogFragment removeDialog = getDialogFactory().createDialog(
						R.string.dialog_confirm_removing_title,
						R.string.dialog_confirm_removng_msg,
						R.string.yes,
						R.string.no);
				// The dialog result is routed back to this fragment by its tag.
				removeDialog.setEventTargetFragment(getTag());
				removeDialog.show(getFragmentManager(), TAG_DIALOG_REMOVE);
				return true;
			}
			case R.id.menu_complete:
			case R.id.menu_uncomplete: {
				Memo memo = mAdapter.getMemo(mSelectedItem);
				if(memo != null) {
					// Passes the memo's current checked state together with its id as a
					// one-element list.
					restartWorker(WORKER_UPDATE_COMPLETE_MEMO_DETAILS, new UpdateCompleteMemoWorker(memo.isChecked(), Collections.singletonList(memo.getId())));
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoaderComplete(int id, Object result) {
		if(id == mMemosLoaderId) {
			List<Memo> memos = (List<Memo>) result;

			// The id lookup runs only while no position is set; for example, id 42 found at index
			// 3 gives mSelectedItem 3 and an id of -1.
			if (mSelectedItem == 0 && mSelecteMemoId > 0) {
				for (int i = 0; i < memos.size(); i++) {
					Memo memo = memos.get(i);
					if (memo.getId() == mSelecteMemoId) {
						mSelecteMemoId = -1;
						mSelectedItem = i;
						break;
					}
				}
			}

			// Both fields are null until onCreateOptionsMenu has run.
			if (mDeleteMenu != null) {
				mDeleteMenu.setVisible(memos.size() > 0);
			}
			if (mEditMenu != null) {
				mEditMenu.setVisible(memos.size() > 0);
			}

			if (memos.size() == 0) {
				mAdapter = null;
				mMemoPager.setAdapter(null);
			} else {

				// Clamps a stale position after removals; for example, with 5 memos, index 7
				// becomes 4.
				if (mSelectedItem >= memos.size()) {
					mSelectedItem = memos.size() - 1;
				}
				if (mSelectedItem < 0) {
					mSelectedItem = 0;
				}


				if (mAdapter != null) {
					// A change in count replaces the adapter and jumps to mSelectedItem; the same
					// count only refreshes data in place.
					if (mAdapter.getCount() != memos.size()) {
						mAdapter = new MemoPagerAdapter(getActivity(), getChildFragmentManager(), memos);
						mMemoPager.setAdapter(mAdapter);
						mMemoPager.setCurrentItem(mSelectedItem);
					} else {
						mAdapter.updateData(memos);
					}
				} else {
					mAdapter = new MemoPagerAdapter(getActivity(), getChildFragmentManager(), memos);
					mMemoPager.setAdapter(mAdapter);
					// The page transformer is set only when the first adapter is created.
					mMemoPager.setPageTransformer(true, new StickyPageTransformer());
					mMemoPager.setCurrentItem(mSelectedItem);
				}
			}
			// Rebuild the menu so its toggles match the memos now loaded.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	protected void onReceive(Eventer.Event event, Eventer.Source source, Intent data) {
		super.onReceive(event, source, data);

		if(event == Eventer.Event.SELECTED_CHANGE && (source == Eventer.Source.LIST || source == Eventer.Source.SAVE)) {
			if(mMemoPager != null && mAdapter != null) {
				// The position comes from the extra, defaults to the current selection, and
				// POSITION_FIRST maps to page 0.
				int pos = data.getIntExtra(Eventer.EXTRA_DATA, mSelectedItem);
				if (pos == Eventer.POSITION_FIRST) {
					pos = 0;
				}
				mMemoPager.setCurrentItem(pos);
				mMemoPager.getAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The selection is read back from the pager, and the menu is rebuilt for the new page's
		// checked state.
		mSelectedItem = mMemoPager.getCurrentItem();
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
		if(dialogFragment.getTag().equals(TAG_DIALOG_REMOVE) && event.getAction() == Dialog.BUTTON_POSITIVE){
			// Removes the memo on the current page; if it was the only one, the activity is closed
			// unless it is HomeActivity.
			long id = mAdapter.getItemId(mMemoPager.getCurrentItem());
			restartWorker(WORKER_REMOVE_MEMO, new RemoveMemoWorker(id));
			if(mAdapter.getCount() == 1) {
				if(!(getActivity() instanceof HomeActivity)) {
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Dropping the adapter lets the next view's first load build a new one and set the page
		// transformer again.
		destroyLoader(mMemosLoaderId);
		mAdapter = null;
		super.onDestroyView();
	}

	/**
	 * A null id sets no arguments, so mSelecteMemoId stays 0 and the lookup in onLoaderComplete is
	 * skipped.
	 */
	public static MemoPagerFragment newInstance(Long memoId) {
		MemoPagerFragment frag = new MemoPagerFragment();
		if(memoId != null) {
			Bundle args = new Bundle();
			args.putLong(ARG_SELECTED_MEMO_ID, memoId);
			frag.setArguments(args);
		}
		return frag;
	}
}
