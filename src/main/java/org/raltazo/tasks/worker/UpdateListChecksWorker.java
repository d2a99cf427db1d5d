/*
 * Persists the task check states of one list, then recomputes that memo's checked flag and
 * modified time, notifying observers and widgets afterwards.
 */
package org.raltazo.tasks.worker;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.MemoUris;
import org.raltazo.tasks.widget.Updater;

public class UpdateListChecksWorker extends AbsWorker<Object> {
    private MemoInfo mMemoTaskList;

    public UpdateListChecksWorker(MemoInfo memoTaskList) {
        this.mMemoTaskList = memoTaskList;
    }
    @Override
    protected Object doInBackground() throws Exception {
        final Dao<Task, Long> taskDao = getDBHelper().getDao(Task.class);

        // All task rows are written inside a single callBatchTasks call before the memo is
        // touched.
        taskDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Task task : mMemoTaskList.tasks) {
                    taskDao.update(task);
                }
                return null;
            }
        });

        Dao<Memo, Long> memoDao = getDBHelper().getDao(Memo.class);
        // Keyed by the memo id, this writes only the checked and modified columns; other stored
        // memo fields stay unchanged.
        UpdateBuilder<Memo, Long> upb = memoDao.updateBuilder();
        upb.where().idEq(mMemoTaskList.memo.getId());
        // The flag comes from MemoInfo's counters, not the tasks: completed 4 of total 4 gives
        // true, 3 of 4 gives false, and 0 of 0 gives true.
        upb.updateColumnValue("checked",
                mMemoTaskList.completed == mMemoTaskList.total);
        upb.updateColumnValue("modified",
                Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        upb.update();

        MemoUris.notifyMemoChanged(getContext(),
                mMemoTaskList.memo.getId());

        Updater.updateWidgetsUpdate(getContext(), getDBHelper(),
                mMemoTaskList.memo.getId());

        return null;
    }
}
