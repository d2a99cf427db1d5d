/*
 * Binds a memo's tasks to rows with a check box and toggles a task when its row is clicked. The
 * task list and completed count come from a MemoInfo, both in the constructor and in setChecks.
 * onItemClick changes the Task object itself, updates the clicked row in place, adjusts the count
 * and reports it with the total to the listener. swapElements reorders tasks for dragging and
 * exchanges their order values.
 */
package org.raltazo.tasks.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.common.ThemeUtils;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.ui.adapters.InflateBaseAdapter;

import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;

public class TasksAdapter extends InflateBaseAdapter<TasksAdapter.ViewHolder> implements DraggableAdapter, AdapterView.OnItemClickListener {

    private final CompletedChangeListener mListener;
    private final Context mContext;
    private List<Task> mTasks;
    /**
     * Starts from MemoInfo.completed and moves by one on each row click.
     */
    private long mCompleted;

    public TasksAdapter(Context context, MemoInfo memoInfo, CompletedChangeListener listener) {
        super(context, R.layout.item_task, ViewHolder.class);
        mListener = listener;
        mContext = context;

        mTasks = memoInfo.tasks;
        mCompleted = memoInfo.completed;
    }

    public void setChecks(MemoInfo memoTaskList) {
        mTasks = memoTaskList.tasks;
        mCompleted = memoTaskList.completed;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTasks.size();
    }

    @Override
    public Task getItem(int position) {
        return mTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give INVALID_ID; other ids are the task ids, which keep rows
        // stable when they move.
        return (position < 0 || position >= mTasks.size()) ? INVALID_ID : getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    protected void initHolder(int position, ViewHolder holder) {
        super.initHolder(position, holder);
        // Stores the holder on the name view under viewholder_tag, so code holding only that view
        // can reach its holder.
        holder.mNameCheck.setTag(R.id.viewholder_tag, holder);
    }

    @Override
    protected void bindHolder(int position, ViewHolder holder) {
        Task item = getItem(position);
        // The name view itself is passed; findViewById in updateNameStyle returns it because its
        // own id is text_name.
        updateNameStyle(holder.mNameCheck, item);
        holder.mNameCheck.setText(item.getName());
        holder.mCheckBox.setChecked(item.isChecked());
        holder.mPosition = position;
    }

    /**
     * Accepts either the name view or a whole row view, since it looks up text_name inside the
     * view it gets.
     */
    private void updateNameStyle(View view, Task item) {
        TextView name = (TextView) view.findViewById(R.id.text_name);

        if (item.isChecked()) {
            name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            name.setTextAppearance(mContext, ThemeUtils.getResourceId(mContext, R.attr.textAppearanceHeaderComplete,
                    R.style.TextAppearance_Holo_Header_Complete));
        } else {
            // OR-ing the bit in and then XOR-ing it out clears it whatever its previous state and
            // leaves the other flags unchanged.
            name.setPaintFlags((name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG) ^ Paint.STRIKE_THRU_TEXT_FLAG);
            name.setTextAppearance(mContext, ThemeUtils.getResourceId(mContext, R.attr.textAppearanceHeader,
                    R.style.TextAppearance_Holo_Header));
        }
    }

    public List<Task> getChecks() {
        return mTasks;
    }

    @Override
    public void swapElements(int fromPosition, int toPosition) {
        // Exchanges both the tasks and their order values, so each position keeps the order value
        // it had.
        Task tmp = mTasks.get(fromPosition);
        Task task2 = mTasks.get(toPosition);

        int order = tmp.getOrder();
        tmp.setOrder(task2.getOrder());
        task2.setOrder(order);

        mTasks.set(fromPosition, task2);
        mTasks.set(toPosition, tmp);
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Changes the Task in the shared list and the clicked row directly, without
        // notifyDataSetChanged; nothing is saved here.
        Task item = getItem(position);
        boolean checked = item.isChecked();
        item.setChecked(!checked);
        ((CompoundButton) view.findViewById(R.id.check)).setChecked(!checked);
        updateNameStyle(view, item);

        // The count moves against the old state: with 2 of 5 done, checking an unchecked task
        // reports 3 and 5.
        if (checked) {
            mCompleted--;
        } else {
            mCompleted++;
        }

        if (mListener != null) {
            mListener.onCompletedCountChanged(mCompleted, getCount());
        }

    }

    public interface CompletedChangeListener {
        void onCompletedCountChanged(long completed, long total);
    }


    /**
     * Row views filled by id through InjectView, plus the bound position.
     */
    public static class ViewHolder {
        @InjectView(R.id.text_name)
        public TextView mNameCheck;

        @InjectView(R.id.check)
        public CheckBox mCheckBox;

        @InjectView(R.id.view_check)
        public View mCheckView;

        public int mPosition;
    }
}
