/*
 * Shows one memo read-only. The memo id from the arguments feeds a GetMemoLoader, which is started
 * once the view exists. The loaded Memo fills the header colour, the name and the description. The
 * same memo is kept for a plain-text share intent, so sharing yields nothing until a non-null memo
 * has been delivered. The loader is torn down together with the view.
 */
package org.raltazo.tasks.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectView;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.loader.GetMemoLoader;

public class DetailsNoteFragment extends DetailsFragment {

    private static final String ARG_MEMO_ID = "argMemoId";

    @InjectLoaderId
    private int mStickyLoaderId;

    @InjectView(R.id.view_header_name)
    private View mNameHeader;
    @InjectView(R.id.image_sticky_indicator)
    private View mIndicator;
    @InjectView(R.id.text_name)
    private TextView mName;
    @InjectView(R.id.text_desc)
    private TextView mDescription;

    @InjectArgument(ARG_MEMO_ID)
    private long mMemoId;

    /**
     * Stays null until a non-null memo arrives; createShareIntent checks it.
     */
    private Memo mMemo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_details_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initLoader(mStickyLoaderId, new GetMemoLoader(getActivity(), mMemoId));
    }

    @Override
    public void onLoaderComplete(int id, Object result) {
        if (id == mStickyLoaderId) {
            Memo mem = ((Memo) result);
            // A null result leaves the views as laid out and mMemo unset.
            if (mem != null) {
                // flip the alpha byte of the memo color and add a light translucency
                int color = (0xff000000 ^ mem.getColor()) + 0x22000000;
                // Example: an opaque 0xFF336699 has its alpha cleared by the XOR to 0x00336699,
                // and the addition then gives 0x22336699, the same RGB as a faint tint.
                mNameHeader.setBackgroundColor(color);
                mIndicator.setVisibility(View.VISIBLE);
                mDescription.setText(mem.getDescription());

                // The span covers the whole name, from 0 to its length, so a checked memo shows
                // fully struck through.
                SpannableString name = new SpannableString(mem.getName());
                if (mem.isChecked()) {
                    name.setSpan(new StrikethroughSpan(), 0, name.length(), 0);
                }

                mName.setText(name);

                mMemo = mem;
            }
        }

    }

    public static DetailsNoteFragment newInstance(long stickyId) {
        DetailsNoteFragment res = new DetailsNoteFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MEMO_ID, stickyId);
        res.setArguments(args);
        return res;
    }

    @Override
    public Intent createShareIntent() {
        // Null is returned until a memo has loaded. After that the subject is the memo name and
        // the text is its description.
        Intent intent = null;
        if (mMemo != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mMemo.getName());
            intent.putExtra(Intent.EXTRA_TEXT, mMemo.getDescription());
        }
        return intent;
    }

    @Override
    public void onDestroyView() {
        // Stops the memo loader together with the view; onViewCreated starts a new one when a view
        // is created again.
        destroyLoader(mStickyLoaderId);
        super.onDestroyView();
    }
}
