/*
 * Shows the memos from GetAllMemoInfoLoader in a draggable list, or an empty placeholder when the
 * loader returns none. Item clicks go to the host activity, which must implement
 * StickyListContainer or the cast fails. Tapping a memo's icon starts a contextual action mode
 * whose selection lives in mCheckedItemIds. That list is saved state, so a later load can rebuild
 * both the action mode and the adapter's checked rows. Action items and the remove dialog start
 * complete-toggle and removal workers. Adapter edits start update workers, drag ends start reorder
 * workers, and change events from the details screen patch single rows in place.
 */
package org.raltazo.tasks.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.raltazo.tasks.R;
import org.raltazo.tasks.adapter.MemosAdapter;
import org.raltazo.tasks.app.Eventer;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.interfaces.StickyListContainer;
import org.raltazo.tasks.loader.GetAllMemoInfoLoader;
import org.raltazo.tasks.views.DraggableListView;
import org.raltazo.tasks.worker.RemoveMemoWorker;
import org.raltazo.tasks.worker.UpdateCompleteMemoWorker;
import org.raltazo.tasks.worker.UpdateMemoOrderWorker;
import org.raltazo.tasks.worker.UpdateMemoWorker;

@Service(AnLibWorkerService.class)
public class MemoListFragment extends BaseMemoFragment implements AdapterView.OnItemClickListener,
		AbsLoader.LoaderListener, MemosAdapter.OnMemoChangeListener, AnLibDialogFragment.OnDialogEventListener,
		ActionMode.Callback, DraggableListView.OnDragListener {


	private static final String TAG_DIALOG_REMOVE = "tagDialogRemove";
	private static final String WORKER_UPDATE_MEMO_CHECKS = "workerUpdateMemoChecks";
	private static final String WORKER_CHANGE_MEMO_ORDER = "workerChangeMemoOrder";
	private static final String WORKER_CHANGE_MEMO_COMPLETE = "workerChangeMemoComplete";
	private static final String WORKER_REMOVE_MEMOS = "workerRemoveMemos";
	private static final String ARG_ENABLE_ACTION_MODE = "argEnableActionMode";

	/**
	 * Injected id that ties this fragment's loader calls together and identifies its results in
	 * onLoaderComplete.
	 */
	@InjectLoaderId
	private int mMemosLoaderId;

	@InjectView(R.id.swit_list_empty)
	private ViewSwitcher mEmptyListSwitcher;

	@InjectView(R.id.list_stickies)
	private DraggableListView mList;
	/**
	 * Latest list from the loader, shared with the adapter.
	 */
	private List<MemoInfo> mMemos;

	private MemosAdapter mAdapter;

	@InjectSavedState
	private int mSelectedItem = -1;
	/**
	 * -1 means no single memo is pending removal, so the dialog handler uses the checked ids
	 * instead.
	 */
	@InjectSavedState
	private long mRemoveId = -1;
	/**
	 * Null or empty means nothing is selected, and onLoaderComplete then does not restore an
	 * action mode.
	 */
	@InjectSavedState
	private ArrayList<Long> mCheckedItemIds = null;
	/**
	 * Checked state of the first memo picked, which decides whether the complete or the uncomplete
	 * action is offered.
	 */
	@InjectSavedState
	private boolean mComplete;

	@InjectArgument(optional = true, value = ARG_ENABLE_ACTION_MODE)
	private boolean mActionModeEnabled = true;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode.
	 */
	private ActionMode mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		subscribeToEvents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_memos_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mList.setOnItemClickListener(this);
		mList.setDragListener(this);

		// The loader restarts on every new view because onDestroyView destroys it.
		restartLoader(mMemosLoaderId, new GetAllMemoInfoLoader(getActivity()));
	}


	@Override
	public void onLoaderComplete(int id, Object result) {

		if(id == mMemosLoaderId){
			mMemos = (List<MemoInfo>) result;
			if(mMemos.size() > 0){
				// Child 0 is shown when memos exist and child 1 when the list is empty.
				mEmptyListSwitcher.setDisplayedChild(0);
				// The adapter is built once per view; later loads hand the existing adapter the
				// new list.
				if(mAdapter == null) {
					mAdapter = new MemosAdapter(getActivity(), mMemos, this, mActionModeEnabled);
					mList.setAdapter(mAdapter);
				} else {
					mAdapter.setStickies(mMemos);
				}
				// Restore the action mode for a selection kept in the saved state
				if(mMode == null && mCheckedItemIds != null && !mCheckedItemIds.isEmpty()) {
					// mMode is read on the next lines, which relies on startActionMode calling
					// onCreateActionMode before it returns.
					mList.startActionMode(this);
					mAdapter.startActionMode(mCheckedItemIds);
					mMode.setTitle(String.format(Locale.US, getAnLibActivity().getString(R.string.memo_list_cab_title), mCheckedItemIds.size()));
				}
			}
			else {
				mEmptyListSwitcher.setDisplayedChild(1);
				// Finishing the mode runs onDestroyActionMode, which clears the selection;
				// endActionMode is skipped there because mAdapter is already null.
				mList.setAdapter(null);
				mAdapter = null;
				if(mMode != null) {
					mMode.finish();
				}
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((StickyListContainer)getActivity()).onListItemSelected(position, id);
	}

	@Override
	public void onMemoChange(Memo memo) {
		restartWorker(WORKER_UPDATE_MEMO_CHECKS, new UpdateMemoWorker(memo));
	}

	@Override
	public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
		// Only the positive button of the remove dialog acts.
		if(dialogFragment.getTag().equals(TAG_DIALOG_REMOVE) && event.getAction() == Dialog.BUTTON_POSITIVE){
			if(mRemoveId != -1) {
				// The memo id is appended to the worker id, so removals of different single memos
				// run as separate workers.
				restartWorker(WORKER_REMOVE_MEMOS + mRemoveId, new RemoveMemoWorker(mRemoveId));
				mRemoveId = -1;
			} else {
				if(mCheckedItemIds != null) {
					restartWorker(WORKER_REMOVE_MEMOS, new RemoveMemoWorker(mCheckedItemIds));
					// The selection is cleared before finish(), and onDestroyActionMode clears it
					// again.
					mCheckedItemIds = null;
					if(mMode != null) {
						mMode.finish();
						mMode = null;
					}
				}
			}
		}
	}


	@Override
	public void onDestroyView() {
		destroyLoader(mMemosLoaderId);
		// Dropped with the view, so the next view gets an adapter of its own.
		mAdapter = null;
		super.onDestroyView();
	}

	@Override
	protected void onReceive(Eventer.Event event, Eventer.Source source, Intent data) {
		super.onReceive(event, source, data);
		// Only changes made on the details screen are applied, and only while a list is showing.
		if(event == Eventer.Event.MEMO_CHANGE && source == Eventer.Source.DETAILS && mAdapter != null) {
			MemoInfo memo = data.getParcelableExtra(Eventer.EXTRA_DATA);
			mAdapter.updateMemo(memo);
		}
	}

	@Override
	public void onIconClick(Memo memo) {
		// Icon clicks are ignored while a mode is running or when the argument disabled action
		// mode.
		if(mMode == null && mActionModeEnabled) {
			if(mCheckedItemIds == null) {
				mCheckedItemIds = new ArrayList<>();
			}
			mCheckedItemIds.add(memo.getId());
			mComplete = memo.isChecked();
			// The adapter receives the selection before startActionMode, so onCreateActionMode
			// already counts one item in its title.
			mAdapter.startActionMode(mCheckedItemIds);
			mList.startActionMode(this);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mMode = mode;
		mode.getMenuInflater().inflate(R.menu.menu_stickylist_frag, menu);
		// The title is built from a format string with the selected count; Locale.US keeps the
		// number formatting fixed.
		mMode.setTitle(String.format(Locale.US, getAnLibActivity().getString(R.string.memo_list_cab_title), mCheckedItemIds.size()));
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Only one of the two toggles is visible at a time, chosen by mComplete.
		if(mComplete) {
			menu.findItem(R.id.menu_uncomplete).setVisible(true);
			menu.findItem(R.id.menu_complete).setVisible(false);

		} else {
			menu.findItem(R.id.menu_uncomplete).setVisible(false);
			menu.findItem(R.id.menu_complete).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_uncomplete:
			case R.id.menu_complete: {
				// Both toggles start the same worker with the current state and all selected ids.
				restartWorker(WORKER_CHANGE_MEMO_COMPLETE, new UpdateCompleteMemoWorker(mComplete, mCheckedItemIds));
				return true;
			}
			case R.id.menu_delete: {
					AnLibDialogFragment removeDialog = getDialogFactory().createDialog(
							R.string.dialog_confirm_removing_title,
							R.string.dialog_confirm_remove_many_msg,
							R.string.yes,
							R.string.no);
					// Routes the dialog's result back to onDialogEvent in this fragment.
					removeDialog.setEventTargetFragment(this.getId());
					removeDialog.show(getFragmentManager(), TAG_DIALOG_REMOVE);
					return true;
			}

		}
		// Returning false reports the item as not handled here.
		return false;
	}

	@Override
	public void onWorkerComplete(String id, WorkerInfo<?> info) {
		super.onWorkerComplete(id, info);
		if(id.equals(WORKER_CHANGE_MEMO_COMPLETE)) {
			if(mMode != null) {
				// mComplete becomes the negation of the worker's boolean result, and invalidate()
				// reruns onPrepareActionMode to swap the toggle.
				mComplete = !(boolean)info.getData();
				mMode.invalidate();
			}
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mMode = null;
		mCheckedItemIds = null;
		// The adapter can already be gone after an empty load or onDestroyView.
		if(mAdapter != null) {
			mAdapter.endActionMode();
		}
	}


	@Override
	public void onCheckedListChange(ArrayList<Long> checked) {
		// Unchecking the last item ends the mode; otherwise the title count is refreshed.
		if(mCheckedItemIds.isEmpty()) {
			mMode.finish();
		} else {
			mMode.setTitle(String.format(Locale.US, getAnLibActivity().getString(R.string.memo_list_cab_title), mCheckedItemIds.size()));
		}
	}


	/**
	 * The order is saved only when the drag ends.
	 */
	@Override
	public void onStartDrag(long itemId) {
	}

	@Override
	public void onEndDrag(long itemId) {
		// Sends the adapter's full memo list in its current order after the drop.
		restartWorker(WORKER_CHANGE_MEMO_ORDER, new UpdateMemoOrderWorker(mAdapter.getMemos()));
	}

	/**
	 * When the argument is absent, mActionModeEnabled keeps its default of true.
	 */
	public static MemoListFragment newInstance(boolean enabledActionMode) {
		MemoListFragment frag = new MemoListFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_ENABLE_ACTION_MODE, enabledActionMode);
		frag.setArguments(args);
		return frag;
	}
}
