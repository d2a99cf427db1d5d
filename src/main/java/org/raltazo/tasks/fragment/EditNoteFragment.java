/*
 * Edits a note memo, which has a name, a description and a colour. The Memo comes from the
 * ARG_MEMO argument or saved state, is loaded by id with GetMemoLoader, or is built new as a NOTE;
 * memoReady then binds the colour list to it. Typing and colour picks set mChanged, which survives
 * recreation. The view contents are copied into mMemo when state is saved and when Save is chosen;
 * a SaveNoteWorker then stores the memo and the activity finishes.
 */
package org.raltazo.tasks.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.util.Calendar;
import java.util.TimeZone;

import org.raltazo.tasks.R;
import org.raltazo.tasks.adapter.ColorAdapter;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.loader.GetMemoLoader;
import org.raltazo.tasks.views.AdvancedListView;
import org.raltazo.tasks.worker.SaveNoteWorker;

@Service(AnLibWorkerService.class)
public class EditNoteFragment extends EditFragment
        implements TextWatcher, ColorAdapter.ColorChangeListener, TextView.OnEditorActionListener {
    private static final String ARG_MEMO = "argMemo";

    private static final String ARG_MEMO_ID = "argMemoId";
    @InjectLoaderId
    private int mMemoLoaderId;

    private static final String WORKER_SAVE_NOTE = "workerSaveNote";

    /**
     * Set by newInstance(Memo) or restored from saved state. When present, it takes precedence
     * over any id argument.
     */
    @InjectArgument(value = ARG_MEMO, optional = true)
    @InjectSavedState
    private Memo mMemo;

    @InjectView(R.id.edit_name)
    private EditText mName;
    @InjectView(R.id.edit_desc)
    private EditText mDescription;
    @InjectView(R.id.list_colors)
    private AdvancedListView mColorList;

    /**
     * -1 by default, so a missing or null id means a new note.
     */
    @InjectArgument(value = ARG_MEMO_ID, optional = true)
    private long mMemoId = -1L;

    /**
     * mManual is true only while loaded text is put into the fields. mChanged is saved state, so
     * an edit made before recreation still triggers the prompt on back.
     */
    private boolean mManual;
    @InjectSavedState
    private boolean mChanged;

    private ColorAdapter mColorAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_edit_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mMemo == null) {
            // Example: an id of 0 or -1 creates a fresh note, while 7 loads that note and fills
            // the fields in onLoaderComplete.
            if (mMemoId <= 0) {
                mMemo = new Memo();
                // note memo type
                mMemo.setType(Memo.Type.NOTE);
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                mMemo.setCreated(cal.getTime());
                mMemo.setModified(cal.getTime());
                memoReady();
            } else {
                initLoader(mMemoLoaderId, new GetMemoLoader(getActivity(), mMemoId));
            }
        } else {
            // These fields are filled before the text watchers are added below, so restoring them
            // does not set mChanged.
            mName.setText(mMemo.getName());
            mDescription.setText(mMemo.getDescription());
            memoReady();
        }

        // Watchers are attached only after any synchronous fill. A loader result arrives later and
        // relies on mManual instead.
        mName.addTextChangedListener(this);
        mDescription.addTextChangedListener(this);
        mName.setOnEditorActionListener(this);
        mDescription.setOnEditorActionListener(this);
    }

    @Override
    public void onLoaderComplete(int id, Object result) {
        super.onLoaderComplete(id, result);
        if (id == mMemoLoaderId) {
            // The loader is destroyed after its single result so it does not deliver again.
            destroyLoader(id);
            mMemo = (Memo) result;
            mManual = true;
            mName.setText(mMemo.getName());
            mDescription.setText(mMemo.getDescription());
            mManual = false;
            memoReady();
        }
    }

    private void memoReady() {
        // The memo's colour is the initial selection; picking another colour later sets mChanged
        // through onColorChange.
        mColorAdapter = new ColorAdapter(getActivity(), mMemo.getColor(), this);
        mColorList.setAdapter(mColorAdapter);
        mColorList.setSelection(mColorAdapter.getSelectedPosition());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mManual) {
            mChanged = true;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onColorChange(int color) {
        mChanged = true;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        // Only Next from the name and Previous from the description are consumed. Other actions
        // return false, so default handling runs.
        switch (textView.getId()) {
            case R.id.edit_name:
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        mDescription.requestFocus();
                        return true;
                }
                break;
            case R.id.edit_desc:
                switch (actionId) {
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        mName.requestFocus();
                        return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        boolean res = false;
        // Prompts only when the user changed something and the memo either is saved or has a
        // non-empty name or description. While the memo is still loading there is nothing to save.
        if (mMemo != null && (mMemo.getId() > 0
                || !TextUtils.isEmpty(mName.getText().toString())
                || !TextUtils.isEmpty(mDescription.getText().toString()))
                && mChanged) {
            showNeedSaveDialog();
            res = true;
        }
        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the typed text and colour into mMemo so the saved memo carries the edits across
        // recreation; there is nothing to copy while the memo loads or once the view is gone.
        if (mColorAdapter != null) {
            collectMemo();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * memoReady must have run first, because this reads mColorAdapter.
     */
    private void collectMemo() {
        mMemo.setName(mName.getText().toString());
        mMemo.setDescription(mDescription.getText().toString());
        mMemo.setColor(mColorAdapter.getSelectedColor());
    }

    @Override
    protected void onUserSaveDecision(boolean needSave) {
        // No discards the edits, and either answer closes the activity.
        if (needSave) {
            collectMemo();

            restartWorker(WORKER_SAVE_NOTE, new SaveNoteWorker(mMemo));
        }
        getActivity().finish();
    }

    /**
     * Passes a whole memo as a Parcelable, so the screen edits it without loading.
     */
    public static EditNoteFragment newInstance(Memo memo) {
        Bundle arg = new Bundle();
        arg.putParcelable(ARG_MEMO, memo);
        EditNoteFragment frag = new EditNoteFragment();
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public void onDestroyView() {
        mColorAdapter = null;
        super.onDestroyView();
    }

    /**
     * A null id adds no argument, so the fragment starts a new note.
     */
    public static EditNoteFragment newInstance(Long memoId) {
        Bundle arg = new Bundle();
        if (memoId != null) {
            arg.putLong(ARG_MEMO_ID, memoId);
        }
        EditNoteFragment frag = new EditNoteFragment();
        frag.setArguments(arg);
        return frag;
    }
}
