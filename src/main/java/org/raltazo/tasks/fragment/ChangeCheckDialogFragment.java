/*
 * Shows an edit dialog prefilled with a task name from the arguments. When the dialog fires its
 * event, it attaches the edited text and the position passed in as DialogData. onDialogBuild must
 * run before configureDialogEvent, since it creates mNameText.
 */
package org.raltazo.tasks.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;

import org.raltazo.tasks.R;

public class ChangeCheckDialogFragment extends AnLibDialogFragment {
    public static final String ARG_NAME = "argName";
    public static final String ARG_POS = "argPos";
    private EditText mNameText;
    private int mPosition;

    public static class DialogData {
        public String newName;
        public int position;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onDialogBuild(Bundle savedInstanceState, AlertDialog.Builder builder) {
        super.onDialogBuild(savedInstanceState, builder);
        String name = getArguments().getString(ARG_NAME);
        mPosition = getArguments().getInt(ARG_POS);
        // A null root is passed because the view gets its parent from the AlertDialog through
        // setView; the lint warning is suppressed for that reason.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_task, null, false);
        mNameText = (EditText) view.findViewById(R.id.edit_name);
        mNameText.setText(name);
        builder.setView(view);
    }

    @Override
    protected void configureDialogEvent(DialogEvent event) {
        DialogData data = new DialogData();
        data.newName = mNameText.getText().toString();
        data.position = mPosition;
        event.setData(data);
        super.configureDialogEvent(event);
    }
}
