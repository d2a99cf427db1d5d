package org.raltazo.tasks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.raltazo.tasks.adapter.DraggableAdapter;

/**
 * A list whose rows can be dragged to a new place: a long press picks a row up, moving it past a
 * neighbour swaps the two through the adapter's {@link DraggableAdapter#swapElements}, and
 * releasing ends the drag.
 */
public class DraggableListView extends ListView {

	private OnDragListener mDragListener;
	private int mDragPosition = INVALID_POSITION;
	private long mDragItemId = DraggableAdapter.INVALID_ID;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragPosition = position;
				mDragItemId = id;
				getParent().requestDisallowInterceptTouchEvent(true);
				if (mDragListener != null) {
					mDragListener.onStartDrag(id);
				}
				return true;
			}
		});
	}

	public void setDragListener(OnDragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE: {
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (position != INVALID_POSITION && position != mDragPosition) {
					// Step past one neighbour at a time, so each swap is of two adjacent rows.
					int step = position > mDragPosition ? 1 : -1;
					while (mDragPosition != position) {
						((DraggableAdapter) getAdapter()).swapElements(mDragPosition, mDragPosition + step);
						mDragPosition += step;
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				long itemId = mDragItemId;
				mDragPosition = INVALID_POSITION;
				mDragItemId = DraggableAdapter.INVALID_ID;
				if (mDragListener != null) {
					mDragListener.onEndDrag(itemId);
				}
				break;
			}
		}
		return true;
	}

	public interface OnDragListener {
		void onStartDrag(long itemId);

		void onEndDrag(long itemId);
	}
}
