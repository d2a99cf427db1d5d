/*
 * Extends the base dialog by adding the launcher icon and a rate-us layout view to the builder.
 */
package org.raltazo.tasks.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;

import org.raltazo.tasks.R;

public class RateUsDialogFragment extends AnLibDialogFragment {
	@Override
	protected void onDialogBuild(Bundle savedInstanceState, AlertDialog.Builder builder) {
		super.onDialogBuild(savedInstanceState, builder);
		builder.setIcon(R.drawable.ic_launcher);
		// The view is inflated with no parent; the builder places it in the dialog.
		builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rateus, null, false));
	}
}
