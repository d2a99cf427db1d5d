package org.raltazo.tasks.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.arellomobile.android.anlibsupport.inject.InjectExtra;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.fragment.EditListFragment;
import org.raltazo.tasks.fragment.EditNoteFragment;
import org.raltazo.tasks.interfaces.OnBackPressedListener;

/**
 * Edit screen: holds the check list (type 1) or note (type 2) editor for one memo, or for a new
 * one when the id is not positive. Back is offered to the editor first.
 */
public class EditActivity extends BaseMemoActivity {

	private static final String EXTRA_TYPE = "extraType";
	private static final String EXTRA_ID = "extraId";

	private static final String FRAGMENT_EDIT = "fragmentEdit";

	@InjectExtra(value = EXTRA_TYPE, optional = false)
	private int mType;
	@InjectExtra(value = EXTRA_ID, optional = true)
	private long mId = -1L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_edit);
		if (!hasFragment(FRAGMENT_EDIT)) {
			Long id = mId > 0 ? mId : null;
			addFragment(FRAGMENT_EDIT, mType == Memo.Type.LIST ? EditListFragment.newInstance(id) : EditNoteFragment.newInstance(id),
					R.id.frag_edit);
		}
	}

	@Override
	public void onBackPressed() {
		Object fragment = findFragment(FRAGMENT_EDIT);
		if (!(fragment instanceof OnBackPressedListener) || !((OnBackPressedListener) fragment).onBackPressed()) {
			super.onBackPressed();
		}
	}

	public static void startActivity(Context context, int type, long id) {
		context.startActivity(new Intent(context, EditActivity.class).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_ID, id));
	}
}
