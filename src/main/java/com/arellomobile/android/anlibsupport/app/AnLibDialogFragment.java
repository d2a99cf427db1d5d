package com.arellomobile.android.anlibsupport.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * An AlertDialog built from the arguments (title, message, positive and negative texts as
 * resource ids or strings, or a single-choice list from an array resource). Button presses and
 * picked items become DialogEvents that go to the target fragment set by setEventTargetFragment,
 * else to the activity, when they implement OnDialogEventListener.
 */
public class AnLibDialogFragment extends DialogFragment {

	/** Action of the event sent when a list item is picked; its data is the Integer index. */
	static final int ACTION_ITEM_SELECTED = -5;

	// Text arguments hold an Integer resource id or a CharSequence.
	static final String ARG_TITLE = "anlib:title";
	static final String ARG_MESSAGE = "anlib:message";
	static final String ARG_POSITIVE = "anlib:positive";
	static final String ARG_NEGATIVE = "anlib:negative";
	static final String ARG_ITEMS = "anlib:items";
	static final String ARG_CHECKED_ITEM = "anlib:checkedItem";
	private static final String ARG_TARGET_ID = "anlib:targetId";
	private static final String ARG_TARGET_TAG = "anlib:targetTag";

	public interface OnDialogEventListener {
		void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event);
	}

	private final DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendEvent(new DialogEvent(which, null));
		}
	};

	private final DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendEvent(new DialogEvent(ACTION_ITEM_SELECTED, Integer.valueOf(which)));
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		onDialogBuild(savedInstanceState, builder);
		return builder.create();
	}

	/**
	 * Sets up the builder from the arguments. Subclasses call super, then add their own parts.
	 */
	protected void onDialogBuild(Bundle savedInstanceState, AlertDialog.Builder builder) {
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		CharSequence title = readText(args, ARG_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}
		CharSequence message = readText(args, ARG_MESSAGE);
		if (message != null) {
			builder.setMessage(message);
		}
		CharSequence positive = readText(args, ARG_POSITIVE);
		if (positive != null) {
			builder.setPositiveButton(positive, mButtonListener);
		}
		CharSequence negative = readText(args, ARG_NEGATIVE);
		if (negative != null) {
			builder.setNegativeButton(negative, mButtonListener);
		}
		int items = args.getInt(ARG_ITEMS);
		if (items != 0) {
			builder.setSingleChoiceItems(items, args.getInt(ARG_CHECKED_ITEM, -1), mItemListener);
		}
	}

	@SuppressWarnings("deprecation")
	private CharSequence readText(Bundle args, String key) {
		Object value = args.get(key);
		if (value instanceof Integer) {
			return getActivity().getText((Integer) value);
		}
		return (CharSequence) value;
	}

	/**
	 * Called before an event is dispatched, so subclasses can put data into it.
	 */
	protected void configureDialogEvent(DialogEvent event) {
	}

	/**
	 * Events go to the fragment with this id (see {@link #setEventTargetFragment(String)}).
	 */
	public void setEventTargetFragment(int id) {
		ensureArguments().putInt(ARG_TARGET_ID, id);
	}

	/**
	 * Events go to the fragment with this tag, looked up in the fragment manager the dialog is
	 * shown on, or the parent fragment when the dialog is shown on its child manager.
	 */
	public void setEventTargetFragment(String tag) {
		ensureArguments().putString(ARG_TARGET_TAG, tag);
	}

	private Bundle ensureArguments() {
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
		return getArguments();
	}

	private void sendEvent(DialogEvent event) {
		configureDialogEvent(event);
		OnDialogEventListener listener = null;
		Fragment target = findTargetFragment();
		if (target instanceof OnDialogEventListener) {
			listener = (OnDialogEventListener) target;
		} else if (getActivity() instanceof OnDialogEventListener) {
			listener = (OnDialogEventListener) getActivity();
		}
		if (listener != null) {
			listener.onDialogEvent(this, event);
		}
	}

	private Fragment findTargetFragment() {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		Fragment parent = getParentFragment();
		Fragment target = null;
		if (args.containsKey(ARG_TARGET_ID)) {
			int id = args.getInt(ARG_TARGET_ID);
			target = getFragmentManager().findFragmentById(id);
			if (target == null && parent != null && parent.getId() == id) {
				target = parent;
			}
		} else if (args.getString(ARG_TARGET_TAG) != null) {
			String tag = args.getString(ARG_TARGET_TAG);
			target = getFragmentManager().findFragmentByTag(tag);
			if (target == null && parent != null && tag.equals(parent.getTag())) {
				target = parent;
			}
		}
		return target;
	}
}
