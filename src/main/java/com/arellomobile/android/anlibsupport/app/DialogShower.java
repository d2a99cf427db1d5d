package com.arellomobile.android.anlibsupport.app;

import android.support.v4.app.FragmentManager;

/**
 * Shows dialogs made by a DialogFactory on one fragment manager.
 */
public class DialogShower {

	private final FragmentManager mFragmentManager;
	private final DialogFactory mFactory;

	public DialogShower(FragmentManager fragmentManager, DialogFactory factory) {
		mFragmentManager = fragmentManager;
		mFactory = factory;
	}

	/**
	 * Shows a dialog of the given class, committing even after the state was saved.
	 */
	public <T extends AnLibDialogFragment> T showDialogLoss(String tag, Class<T> dialogClass, int title, int message,
			int positive, int negative) {
		T dialog = DialogFactory.createDialog(dialogClass, title, message, positive, negative);
		mFragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
		return dialog;
	}

	/**
	 * Shows a single-choice list of the items of an array resource, with checkedItem checked
	 * (-1 for none). Picking an item sends an event with action -5 and the Integer index as data.
	 */
	public AnLibDialogFragment showSingleChoiceDialog(String tag, int title, int positive, int negative,
			int itemsArray, int checkedItem) {
		AnLibDialogFragment dialog = mFactory.createDialog(title, 0, positive, negative);
		dialog.getArguments().putInt(AnLibDialogFragment.ARG_ITEMS, itemsArray);
		dialog.getArguments().putInt(AnLibDialogFragment.ARG_CHECKED_ITEM, checkedItem);
		dialog.show(mFragmentManager, tag);
		return dialog;
	}
}
