/*
 * Edits a list memo, which has a name, a colour and a list of tasks. When the view is created, the
 * MemoInfo comes from saved state, is loaded by id with GetMemoTaskListLoader, or is built as an
 * empty LIST memo; memoReady then binds the task and colour adapters to it. Typing a name, adding
 * or editing tasks and picking a colour all set mChange, while mManual hides text the code sets
 * itself. Back asks whether to save when something is unsaved. Saving appends any task still typed
 * in the field, copies the views into mMemoInfo and passes it to a SaveListWorker before the
 * activity finishes.
 */
package org.raltazo.tasks.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.app.DialogFactory;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.raltazo.tasks.R;
import org.raltazo.tasks.adapter.ColorAdapter;
import org.raltazo.tasks.adapter.EditTasksAdapter;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.GetMemoTaskListLoader;
import org.raltazo.tasks.views.AdvancedListView;
import org.raltazo.tasks.worker.SaveListWorker;

@Service(AnLibWorkerService.class)
public class EditListFragment extends EditFragment
        implements TextWatcher, EditTasksAdapter.DataChangeListener, ColorAdapter.ColorChangeListener,
        TextView.OnEditorActionListener {

    static class HeaderHolder {
    }

    private static final String TAG_DIALOG_CHANGE_CHECK = "TagDialogChangeCheck";

    private static final String ARG_MEMO_ID = "argMemoId";
    @InjectLoaderId
    private int mMemoLoaderId;

    private static final String WORKER_SAVE_LIST = "workerSaveList";

    /**
     * Defaults to -1 when no id argument is given. Any value that is not above zero makes
     * onViewCreated start a new memo instead of loading one.
     */
    @InjectArgument(value = ARG_MEMO_ID, optional = true)
    private long mMemoId = -1L;

    @InjectView(R.id.edit_name)
    public EditText mNameEdit;
    @InjectView(R.id.edit_task)
    public EditText mTaskEdit;
    @InjectView(R.id.list_colors)
    public AdvancedListView mColorList;

    /**
     * Keeps the text typed in the task field across recreation; it is assigned only in
     * onSaveInstanceState.
     */
    @InjectSavedState
    private String mTask;

    @InjectView(R.id.list_addedit)
    private ListView mList;

    /**
     * Null until a memo is restored, built or loaded; onBackPressed treats null as nothing to
     * save.
     */
    @InjectSavedState
    private MemoInfo mMemoInfo;

    private EditTasksAdapter mAdapter;
    private ColorAdapter mColorAdapter;

    /**
     * mChange marks unsaved user edits and is not in saved state, so it starts false after
     * recreation. mManual is true only while the code fills the name field itself.
     */
    private boolean mChange;
    private boolean mManual;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_edit_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.image_add).setOnClickListener(this);
        mTaskEdit.setOnEditorActionListener(this);

        // Restores the typed task text. The task field has no text watcher, so this does not count
        // as a change.
        if (mTask != null) {
            mTaskEdit.setText(mTask);
        }

        mNameEdit.addTextChangedListener(this);
        mNameEdit.setOnEditorActionListener(this);

        if (mMemoInfo != null) {
            // The name field's watcher is already attached, so mManual stops the restored name
            // from being flagged as a change.
            mManual = true;
            mTaskEdit.setText(mTask);
            mNameEdit.setText(mMemoInfo.memo.getName());
            mManual = false;

            memoReady();
        } else {
            // Example: an id of 5 loads that memo asynchronously, and memoReady runs in
            // onLoaderComplete. An id of -1 or 0 builds a new memo at once.
            if (mMemoId > 0) {
                initLoader(mMemoLoaderId, new GetMemoTaskListLoader(getActivity(), mMemoId));
            } else {
                mMemoInfo = new MemoInfo();
                Memo memo = new Memo();
                // list memo type
                memo.setType(Memo.Type.LIST);
                // The creation and modification times are the same instant, taken in UTC.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                memo.setCreated(cal.getTime());
                memo.setModified(cal.getTime());
                mMemoInfo.memo = memo;
                mMemoInfo.tasks = new ArrayList<>();
                memoReady();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captured before super.onSaveInstanceState so the saved-state field holds the current
        // text.
        mTask = mTaskEdit.getText().toString();
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the view state into mMemoInfo. memoReady must have run first, because this reads both
     * adapters.
     */
    private void collectMemo() {
        mMemoInfo.tasks = mAdapter.getChecks();
        mMemoInfo.memo.setName(mNameEdit.getText().toString());
        mMemoInfo.memo.setColor(mColorAdapter.getSelectedColor());
    }

    private void addTask(View view, String newTask) {
        // Null or empty text adds nothing and leaves the change flag untouched. Otherwise the text
        // is taken and the field is cleared.
        if (!TextUtils.isEmpty(newTask)) {
            Task check = new Task();
            check.setName(newTask);
            mTaskEdit.setText(null);
            mAdapter.addCheck(check);
            mChange = true;
        }
    }

    @Override
    public void onLoaderComplete(int id, Object result) {
        super.onLoaderComplete(id, result);
        if (id == mMemoLoaderId) {
            // The loader is destroyed on its first result, so another load happens only for a new
            // view that has no mMemoInfo in saved state.
            destroyLoader(id);
            mMemoInfo = (MemoInfo) result;
            mManual = true;
            mNameEdit.setText(mMemoInfo.memo.getName());
            mManual = false;

            memoReady();
        }
    }

    /**
     * The task adapter is built over mMemoInfo.tasks, and collectMemo later replaces that list
     * with the adapter's getChecks().
     */
    private void memoReady() {
        mAdapter = new EditTasksAdapter(getActivity(), mMemoInfo.tasks, this);
        mList.setAdapter(mAdapter);

        mColorAdapter = new ColorAdapter(getActivity(), mMemoInfo.memo.getColor(), this);
        mColorList.setAdapter(mColorAdapter);
        // Scrolls the colour list so the memo's current colour is in view.
        mColorList.setSelection(mColorAdapter.getSelectedPosition());
    }

    @Override
    public void onDestroyView() {
        mColorAdapter = null;
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Calling up first keeps Save and Cancel handled by EditFragment.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.image_add:
                String newTask = mTaskEdit.getText().toString();
                addTask(view, newTask);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mManual) {
            mChange = true;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onDataChange(Task check) {
        mChange = true;
    }

    /**
     * Opens a ChangeCheckDialogFragment with no title or message resource, passing the item's name
     * and position in its arguments. The answer comes back to onDialogEvent under
     * TAG_DIALOG_CHANGE_CHECK.
     */
    @Override
    public void showChangeDialog(String name, int pos) {
        AnLibDialogFragment res = DialogFactory.createDialog(ChangeCheckDialogFragment.class, 0, 0,
                R.string.ok, R.string.cancel);
        Bundle arg = res.getArguments();
        arg.putString(ChangeCheckDialogFragment.ARG_NAME, name);
        arg.putInt(ChangeCheckDialogFragment.ARG_POS, pos);
        res.setEventTargetFragment(getId());
        res.show(getChildFragmentManager(), TAG_DIALOG_CHANGE_CHECK);
    }

    @Override
    public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
        if (dialogFragment.getTag().equals(TAG_DIALOG_CHANGE_CHECK)) {
            if (event.getAction() == DialogInterface.BUTTON_POSITIVE) {
                // The dialog data carries the position and the new name. The adapter renames that
                // item, and then the soft keyboard is hidden using the window's decor view token.
                ChangeCheckDialogFragment.DialogData data = (ChangeCheckDialogFragment.DialogData) event.getData();
                mAdapter.changeItem(data.position, data.newName);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        } else {
            // Any other tag, such as the discard prompt, goes to EditFragment.
            super.onDialogEvent(dialogFragment, event);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean res = false;
        // Prompts only if something exists (a saved memo, a name, typed task text or tasks) and
        // something is unsaved. A new memo with only typed task text prompts even when mChange is
        // false. While the memo is still loading there is nothing to save.
        if (mMemoInfo != null && (mMemoInfo.memo.getId() > 0L
                || !TextUtils.isEmpty(mNameEdit.getText().toString())
                || !TextUtils.isEmpty(mTaskEdit.getText().toString())
                || mAdapter.getChecks().size() != 0)
                && (mChange || !TextUtils.isEmpty(mTaskEdit.getText().toString()))) {
            showNeedSaveDialog();
            res = true;
        }
        return res;
    }

    @Override
    public void onDataChange() {
        mChange = true;
    }

    @Override
    public void onPause() {
        // Edits are copied into mMemoInfo, which is kept in saved state, only when something
        // changed.
        if (mChange) {
            collectMemo();
        }
        super.onPause();
    }

    @Override
    protected void onUserSaveDecision(boolean needSave) {
        // Both answers close the screen; No discards the edits.
        mChange = false;
        if (needSave) {
            String task = mTaskEdit.getText().toString();
            // Text left in the task field counts as a task. For example, typing "milk" without
            // pressing add still saves "milk" as the last task.
            if (!TextUtils.isEmpty(task)) {
                addTask(mList, task);
            }
            collectMemo();

            // The save runs on a worker keyed by WORKER_SAVE_LIST, and finish is called right
            // after the worker is started.
            restartWorker(WORKER_SAVE_LIST, new SaveListWorker(mMemoInfo));
        }
        getActivity().finish();
    }

    @Override
    public void onColorChange(int color) {
        mChange = true;
    }

    /**
     * A null id leaves the argument out, so the fragment creates a new list memo.
     */
    public static EditListFragment newInstance(Long memoId) {
        EditListFragment res = new EditListFragment();
        Bundle arg = new Bundle();
        if (memoId != null) {
            arg.putLong(ARG_MEMO_ID, memoId);
        }
        res.setArguments(arg);
        return res;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // True means the action was consumed. Unhandled actions return false, so the editor's
        // default handling runs.
        boolean res = true;
        switch (textView.getId()) {
            case R.id.edit_name:
                switch (actionId) {
                    // Next from the name field moves focus to the task field.
                    case EditorInfo.IME_ACTION_NEXT:
                        mTaskEdit.requestFocus();
                        break;
                    default:
                        res = false;
                        break;
                }
                break;
            case R.id.edit_task:
                switch (actionId) {
                    // custom action id of the task field
                    case 101:
                        // Adds the typed text as a task, the same as the add button.
                        addTask(textView, textView.getText().toString());
                        break;
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        mNameEdit.requestFocus();
                        break;
                    default:
                        res = false;
                        break;
                }
                break;
            default:
                res = false;
                break;
        }
        return res;
    }
}
