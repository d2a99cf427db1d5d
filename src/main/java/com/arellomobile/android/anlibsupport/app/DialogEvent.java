package com.arellomobile.android.anlibsupport.app;

/**
 * What happened in an AnLibDialogFragment: the action is the pressed button's which
 * (DialogInterface.BUTTON_*), or -5 for a picked list item with its Integer index as data.
 */
public class DialogEvent {

	private final int mAction;
	private Object mData;

	public DialogEvent(int action, Object data) {
		mAction = action;
		mData = data;
	}

	public int getAction() {
		return mAction;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}
}
