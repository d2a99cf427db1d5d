/*
 * Writes a memo's full row, and for list memos also copies its checked flag onto every task with
 * its stickyId, then notifies observers of that memo and refreshes its widgets.
 */
package org.raltazo.tasks.worker;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.MemoUris;
import org.raltazo.tasks.widget.Updater;

/**
 * updates memo and task if necessary
 *
 */
public class UpdateMemoWorker extends AbsWorker<Object> {
    private Memo mMemo;

	public UpdateMemoWorker(Memo memo) {
		mMemo = memo;
	}

	@Override
	protected Object doInBackground() throws Exception {
        Dao<Memo, ?> dao = getDBHelper().getDao(Memo.class);
        dao.update(mMemo);
        // Type 1 memos also have every task given the memo's own checked value.
        if (mMemo.getType() == Memo.Type.LIST) {
            UpdateBuilder<Task, ?> updateBuilder = getDBHelper().getDao(
                    Task.class).updateBuilder();
            updateBuilder.where().eq("stickyId", mMemo.getId());
            updateBuilder.updateColumnValue("checked",
                    mMemo.isChecked());
            updateBuilder.update();
        }
        MemoUris.notifyMemoChanged(getContext(), mMemo.getId());
        // update widgets
        Updater.updateWidgetsUpdate(getContext(), getDBHelper(),
                mMemo.getId());

        return null;
	}
}
