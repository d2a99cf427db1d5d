/*
 * Binds a list of memos to list rows and runs a selection mode driven by each row's colour
 * indicator. bindHolder draws each row from its MemoInfo: strike-through and a complete style when
 * the memo is checked, then a description or task progress, then the activated and flipped state
 * taken from the selected ids. mChecked is the shared state between bindHolder and onClick: null
 * means selection mode is off, so an indicator click reports onIconClick, while a list means
 * clicks add or remove the memo's id and report the whole list. The memo list is the caller's own
 * list, so updateMemo and swapElements change it for the caller too.
 */
package org.raltazo.tasks.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.arellomobile.android.anlibsupport.common.InflateUtils;
import com.arellomobile.android.anlibsupport.common.ThemeUtils;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.ui.adapters.InflateBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.views.IconMemoView;

public class MemosAdapter extends InflateBaseAdapter<MemosAdapter.Holder> implements View.OnClickListener, DraggableAdapter {

    private final OnMemoChangeListener mListener;
    private final Context mContext;

    private List<MemoInfo> mMemos;
    /**
     * Ids of the selected memos; null whenever selection mode is off.
     */
    private ArrayList<Long> mChecked;
    /**
     * When false, indicator clicks are ignored entirely.
     */
    private boolean mEnabledActionMode;

    public MemosAdapter(Context context, List<MemoInfo> memos, OnMemoChangeListener listener, boolean enabledActionMode) {
        super(context, R.layout.item_list_memos, Holder.class);
        mContext = context;
        mMemos = memos;
        mListener = listener;
        mEnabledActionMode = enabledActionMode;
    }

    public void setStickies(List<MemoInfo> memos) {
        mMemos = memos;
        notifyDataSetChanged();
    }

    /**
     * Replaces the first memo with the same id at its own index, so the row keeps its place; if no
     * id matches, the list is unchanged but the rows are still redrawn.
     */
    public void updateMemo(MemoInfo memoInfo) {
        for (int i = 0; i < mMemos.size(); i++) {
            MemoInfo memo = mMemos.get(i);
            if (memo.memo.getId() == memoInfo.memo.getId()) {
                mMemos.remove(i);
                mMemos.add(i, memoInfo);
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMemos.size();
    }

    @Override
    public MemoInfo getItem(int position) {
        return mMemos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give INVALID_ID instead of throwing; ids come from the memo, so a
        // row keeps its id when it moves.
        return (position < 0 || position >= mMemos.size()) ? INVALID_ID : getItem(position).memo.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    protected void initHolder(int position, Holder holder) {
        // Indicator clicks go to onClick, which finds the row's memo through the holder's stored
        // position.
        holder.indicator.setOnClickListener(this);
    }

    @Override
    protected void bindHolder(int position, Holder holder) {
        MemoInfo info = getItem(position);
        Memo memo = info.memo;

        // Kept for onClick, which receives only the clicked view.
        holder.position = position;

        // Both branches set or clear the flag, since a reused row view may still carry the
        // previous memo's style.
        if (memo.isChecked()) {
            holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.name.setTextAppearance(mContext, ThemeUtils.getResourceId(mContext, R.attr.textAppearanceHeaderComplete,
                    R.style.TextAppearance_Holo_Header_Complete));
        } else {
            holder.name.setPaintFlags(holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.name.setTextAppearance(mContext, ThemeUtils.getResourceId(mContext, R.attr.textAppearanceHeader,
                    R.style.TextAppearance_Holo_Header));
        }

        holder.name.setText(memo.getName());
        holder.indicator.setBackgroundColor(memo.getColor());

        // type 2 shows its description, type 1 shows the task progress
        if (memo.getType() == Memo.Type.NOTE) {
            holder.description.setText(memo.getDescription());
        } else if (memo.getType() == Memo.Type.LIST) {
            // List memos show progress: no tasks gives an empty line, 2 of 5 done gives
            // complete_indicator formatted with 2 and 5, and 5 of 5 gives the completed string.
            if (info.total == 0) {
                holder.description.setText("");
            } else {
                if (info.completed < info.total) {
                    holder.description.setText(String.format(mContext.getString(R.string.complete_indicator), info.completed, info.total));
                } else {
                    holder.description.setText(R.string.completed);
                }
            }
        }

        holder.indicator.setType(memo.getType());
        holder.indicator.setChecked(memo.isChecked());
        boolean flip = false;

        // Outside selection mode no row is activated or flipped.
        if (mChecked != null) {
            flip = mChecked.contains(memo.getId());
        }

        holder.root.setActivated(flip);
        holder.indicator.setFlipped(flip);
    }

    public ArrayList<Long> getChecked() {
        return mChecked;
    }

    /**
     * A null argument starts an empty selection; a given list is used itself, so later clicks
     * change the caller's list.
     */
    public void startActionMode(ArrayList<Long> checked) {
        mChecked = checked;

        if (mChecked == null) {
            mChecked = new ArrayList<>();
        }
    }

    /**
     * Redraws every row so the activated and flipped states are cleared.
     */
    public void endActionMode() {
        mChecked = null;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_sticky_indicator && mEnabledActionMode) {
            Holder holder = InflateUtils.getHolder(v);
            Memo memo = getItem(holder.position).memo;

            // In selection mode a click toggles the memo's id and passes the same live list to the
            // listener.
            if (mChecked != null) {
                if (mChecked.contains(memo.getId())) {
                    // Long.valueOf selects remove(Object), so the id is removed by value and not
                    // used as an index.
                    mChecked.remove(Long.valueOf(memo.getId()));
                    holder.root.setActivated(false);
                } else {
                    mChecked.add(memo.getId());
                    holder.root.setActivated(true);
                }

                if (mListener != null) {
                    mListener.onCheckedListChange(mChecked);
                }

            } else {

                if (mListener != null) {
                    mListener.onIconClick(memo);
                }

                // Outside selection mode the listener is told and the row is activated; the
                // indicator flips in both modes.
                holder.root.setActivated(true);
            }
            holder.indicator.flip();
        }
    }

    @Override
    public void swapElements(int fromPosition, int toPosition) {
        // Exchanges both the memos and their order values, so order values stay with positions: A
        // at 0 with order 3 and B at 2 with order 7 become B at 0 with order 3 and A at 2 with
        // order 7.
        MemoInfo tmp = mMemos.get(fromPosition);
        MemoInfo memo2 = mMemos.get(toPosition);

        int order = tmp.memo.getOrder();
        tmp.memo.setOrder(memo2.memo.getOrder());
        memo2.memo.setOrder(order);

        mMemos.set(fromPosition, memo2);
        mMemos.set(toPosition, tmp);

        notifyDataSetChanged();
    }

    public List<MemoInfo> getMemos() {
        return mMemos;
    }


    /**
     * Row views filled by id through InjectView, plus the position set on each bind.
     */
    public static class Holder {
        @InjectView(R.id.image_sticky_indicator)
        public IconMemoView indicator;

        @InjectView(R.id.text_name)
        public TextView name;

        @InjectView(R.id.text_desc)
        public TextView description;

        @InjectView(R.id.root)
        public View root;

        public int position;
    }

    public interface OnMemoChangeListener {
        void onIconClick(Memo memo);

        void onMemoChange(Memo memo);

        void onCheckedListChange(ArrayList<Long> checked);
    }
}
