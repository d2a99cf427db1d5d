/*
 * Shows the editable tasks of a check list. Each row has the task name, a checked or unchecked
 * icon and a remove button, and the rows read a list shared with the caller. New tasks go to the
 * front with an order one below the current first task. Tapping a row asks the listener to show a
 * rename dialog, and renames and removals report back through the listener before the rows are
 * redrawn. Holders remember their bound position so clicks map back to list entries.
 */
package org.raltazo.tasks.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.common.InflateUtils;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.ui.adapters.InflateBaseAdapter;

import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Task;

public class EditTasksAdapter extends InflateBaseAdapter<EditTasksAdapter.ViewHolder> implements View.OnClickListener {
	public static class ViewHolder {
		@InjectView(R.id.view_item_list_edit_check)
		public View root;
		@InjectView(R.id.image_disable_on)
		public ImageView checked;
		@InjectView(R.id.image_disable_off)
		public ImageView unchecked;
		@InjectView(R.id.edit_task_name)
		public TextView name;
		@InjectView(R.id.image_remove)
		public ImageView remove;
		/**
		 * Position last bound to this row; onClick reads it to find the task.
		 */
		public int pos;
	}

	public interface DataChangeListener {
		void onDataChange(Task check);

		void onDataChange();

		void showChangeDialog(String name, int pos);
	}

	// ///////////////////////////////////////////////////////////////////////
	private final List<Task> mTasks;
	private final DataChangeListener mListener;

	// ///////////////////////////////////////////////////////////////////////
	public EditTasksAdapter(Activity context, List<Task> list, DataChangeListener listener) {
		super(context, R.layout.item_list_edit_check, ViewHolder.class);
		// The caller's list is stored by reference, so the caller and getChecks see every add,
		// rename and removal.
		mTasks = list;

		mListener = listener;
	}

	@Override
	public int getCount() {
		return mTasks.size();
	}

	@Override
	public Task getItem(int pos) {
		return mTasks.get(pos);
	}

	@Override
	protected void initHolder(int position, ViewHolder holder) {
		super.initHolder(position, holder);

		// The row and the remove icon share this adapter as listener; onClick tells them apart by
		// view id.
		holder.remove.setOnClickListener(this);
		holder.root.setOnClickListener(this);
	}

	@Override
	public long getItemId(int pos) {
		return getItem(pos).getId();
	}

	@Override
	protected void bindHolder(int position, ViewHolder holder) {
		Task check = getItem(position);

		holder.name.setText(check.getName());

		// Only one of the two icons is visible at a time, chosen from the task's checked state.
		if (check.isChecked()) {
			holder.unchecked.setVisibility(View.GONE);
			holder.checked.setVisibility(View.VISIBLE);
		} else {
			holder.unchecked.setVisibility(View.VISIBLE);
			holder.checked.setVisibility(View.GONE);
		}

		holder.pos = position;
	}

	public void addCheck(Task check) {
		// Example: if the first task has order 5, the new one gets 4, and in an empty list it gets
		// 0. The front of the list thus keeps the lowest order.
		check.setOrder(mTasks.size() > 0 ? getItem(0).getOrder() - 1 : 0);
		mTasks.add(0, check);
		notifyDataSetChanged();
	}

	public List<Task> getChecks() {
		return mTasks;
	}

	// ///////////////////////////////////////////////////////////////////////
	private void removeItem(int pos) {
		// An empty list has nothing to remove, so the call returns without notifying.
		if (mTasks.size() == 0) {
			return;
		}

		// The listener receives the task before it leaves the list.
		mListener.onDataChange(mTasks.get(pos));
		mTasks.remove(pos);
		notifyDataSetChanged();
	}

	public void changeItem(int position, String text) {
		Task check = getItem(position);
		check.setName(text);
		// The no-argument callback reports a rename; removeItem uses the form that takes a task.
		mListener.onDataChange();
		notifyDataSetChanged();
	}

	// ///////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		ViewHolder holder = InflateUtils.getHolder(v);
		switch (v.getId()) {
		case R.id.view_item_list_edit_check:
			// The name shown in the row and the bound position go to the dialog; changeItem
			// accepts that same position with the new text.
			mListener.showChangeDialog(holder.name.getText().toString(), holder.pos);
			break;
		case R.id.image_remove:
			removeItem(holder.pos);
			break;
		default:
			break;
		}

	}

}
