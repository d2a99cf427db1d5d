/*
 * Shows one memo's checklist. A loader fetches a MemoInfo for the memo id, and onLoaderComplete
 * fills the header, strikes through a checked memo's name, writes the completion text and binds
 * the tasks to a TasksAdapter. When the adapter reports a new completed count, the fragment
 * updates the memo's checked state, broadcasts the change and marks it pending. onPause or the end
 * of a drag then hands the MemoInfo to UpdateListChecksWorker.
 */
package org.raltazo.tasks.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.inject.BindWay;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import org.raltazo.tasks.R;
import org.raltazo.tasks.adapter.TasksAdapter;
import org.raltazo.tasks.app.Eventer;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.GetMemoTaskListLoader;
import org.raltazo.tasks.views.DraggableListView;
import org.raltazo.tasks.worker.UpdateListChecksWorker;

@Service(bindWay = BindWay.CREATE_DESTROY, value = AnLibWorkerService.class)
public class DetailsListFragment extends DetailsFragment
        implements TasksAdapter.CompletedChangeListener, DraggableListView.OnDragListener {
    private static final String ARG_MEMO_ID = "argMemoId";
    private static final String WORKER_UPDATE_MEMO_LIST = "workerUpdateMemoList";

    @InjectArgument(ARG_MEMO_ID)
    private long mMemoId;
    @InjectView(R.id.text_name)
    private TextView mName;
    @InjectView(R.id.image_sticky_indicator)
    private View mIndicator;
    @InjectView(R.id.text_competed)
    private TextView mFinished;
    @InjectView(R.id.list_sticky_checks)
    private DraggableListView mCheckList;
    @InjectLoaderId
    private int mStickyLoaderId;
    @InjectView(R.id.view_header_name)
    private View mNameHeader;

    private TasksAdapter mChecksAdapter;

    private MemoInfo mMemoInfo;
    private boolean mHasChange;


    public static DetailsListFragment newInstance(long memoId) {
        DetailsListFragment frag = new DetailsListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MEMO_ID, memoId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_details_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result arrives in onLoaderComplete under the injected loader id.
        initLoader(mStickyLoaderId, new GetMemoTaskListLoader(getActivity(), mMemoId));
        mCheckList.setDragListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Before the load finishes there is no memo, and both items keep their menu defaults.
        // onLoaderComplete calls invalidateOptionsMenu, so this runs again with data. Complete is
        // offered only for an unchecked memo, and uncomplete only for a checked one.
        if (mMemoInfo != null) {
            MenuItem complete = menu.findItem(R.id.menu_complete);
            MenuItem uncomplete = menu.findItem(R.id.menu_uncomplete);
            if (complete != null && uncomplete != null) {
                if (mMemoInfo.memo.isChecked()) {
                    complete.setVisible(false);
                    uncomplete.setVisible(true);
                } else {
                    uncomplete.setVisible(false);
                    complete.setVisible(true);
                }
            }
        }
    }

    @Override
    public void onLoaderComplete(int id, Object result) {
        final View view = getView();
        // A result can arrive after the view is gone, and then the injected views must not be
        // touched.
        if (view == null) {
            return;
        }
        if (id == mStickyLoaderId) {
            mMemoInfo = (MemoInfo) result;
            if (mMemoInfo != null && mMemoInfo.memo != null) {
                getActivity().invalidateOptionsMenu();
                // Flips the alpha byte and adds 0x22 to it: an opaque 0xFFFFCC00 becomes
                // 0x00FFCC00 and then 0x22FFCC00, a faint tint of the memo color.
                int headerColor = 0x22000000 + (mMemoInfo.memo.getColor() ^ 0xFF000000);
                mNameHeader.setBackgroundColor(headerColor);
                mIndicator.setVisibility(View.VISIBLE);
                CharSequence name;
                if (mMemoInfo.memo.isChecked()) {
                    SpannableString strikedName = new SpannableString(mMemoInfo.memo.getName());
                    strikedName.setSpan(new StrikethroughSpan(), 0, strikedName.length(), 0);
                    name = strikedName;
                } else {
                    name = mMemoInfo.memo.getName();
                }
                mName.setText(name);
                // For 2 of 5 done, complete_indicator is formatted with 2 and 5; when all are done
                // the completed string shows, and with no tasks nothing shows.
                if (mMemoInfo.total == 0) {
                    mFinished.setText("");
                } else if (mMemoInfo.completed == mMemoInfo.total) {
                    mFinished.setText(getActivity().getString(R.string.completed));
                } else {
                    mFinished.setText(String.format(getActivity().
                            getString(R.string.complete_indicator), mMemoInfo.completed, mMemoInfo.total));
                }
                // A reload keeps the existing adapter and only swaps its data. onDestroyView
                // clears it, so a new view gets a new adapter.
                if (mChecksAdapter == null) {
                    mChecksAdapter = new TasksAdapter(getActivity(), mMemoInfo, this);
                    mCheckList.setAdapter(mChecksAdapter);
                } else {
                    mChecksAdapter.setChecks(mMemoInfo);
                }
                mCheckList.setOnItemClickListener(mChecksAdapter);
            }
        }
    }

    @Override
    public void onCompletedCountChanged(long completed, long total) {
        mHasChange = true;
        // The memo counts as checked only when no task is left. The flag is cleared first and set
        // again only in the last branch, as with 5 of 5; with no tasks it stays unchecked.
        mMemoInfo.memo.setChecked(false);
        if (total == 0) {
            mFinished.setText("");
        } else if (total > completed) {
            mFinished.setText(String.format(getAnLibActivity()
                    .getString(R.string.complete_indicator), completed, total));
        } else {
            mMemoInfo.memo.setChecked(true);
            mFinished.setText(getActivity().getString(R.string.completed));
        }
        mMemoInfo.completed = completed;

        // Other screens listening through Eventer learn of the change, tagged with DETAILS as its
        // source.
        Eventer.sendMemoChange(getActivity(), Eventer.Source.DETAILS, mMemoInfo);
    }

    @Override
    public void onPause() {
        // The flag is cleared before the worker starts, so a later pause with no new changes does
        // not save again.
        if (mHasChange) {
            mHasChange = false;
            restartWorker(WORKER_UPDATE_MEMO_LIST, new UpdateListChecksWorker(mMemoInfo));
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The loader and adapter belong to this view; dropping them lets a recreated view load and
        // bind afresh.
        destroyLoader(mStickyLoaderId);
        mChecksAdapter = null;
        super.onDestroyView();
    }

    @Override
    public Intent createShareIntent() {
        // This returns null until the first load completes, so callers must handle a missing
        // intent.
        if (mMemoInfo == null) {
            return null;
        }
        Memo memo = mMemoInfo.memo;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        StringBuilder builder = new StringBuilder();
        // Each task becomes one line, such as "[x]Milk" for a checked task. If no adapter exists
        // yet, the text is empty but the subject still carries the memo name.
        if (mChecksAdapter != null) {
            for (Task check : mChecksAdapter.getChecks()) {
                String checkStr = check.isChecked() ? "[x]" : "[ ]";
                builder.append(checkStr + check.getName() + '\n');
            }
        }
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, memo.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        return sendIntent;
    }

    @Override
    public void onStartDrag(long itemId) {

    }

    @Override
    public void onEndDrag(long itemId) {
        // Saves right after a drag under the same worker name onPause uses, then clears the
        // pending flag so the next pause does not start the worker again.
        restartWorker(WORKER_UPDATE_MEMO_LIST, new UpdateListChecksWorker(mMemoInfo));
        mHasChange = false;
    }
}
