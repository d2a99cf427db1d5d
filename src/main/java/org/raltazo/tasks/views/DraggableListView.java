package org.raltazo.tasks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place.
 */
public class DraggableListView extends ListView {

	private OnDragListener mDragListener;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(OnDragListener listener) {
		mDragListener = listener;
	}

	public interface OnDragListener {
		void onStartDrag(long itemId);

		void onEndDrag(long itemId);
	}
}
