/*
 * Saves a checklist memo and its tasks from a MemoInfo: a memo without an id is created, otherwise
 * it is updated and its stored tasks are replaced. Before writing, the checked flag, the modified
 * time and, when blank, a numbered default name are set. Afterwards widgets and observers of that
 * memo are told, and a new memo also sends a selection change.
 */
package org.raltazo.tasks.worker;

import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.raltazo.tasks.R;
import org.raltazo.tasks.app.Eventer;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.MemoUris;
import org.raltazo.tasks.widget.Updater;

public class SaveListWorker extends AbsWorker<Object> {
    private MemoInfo mMemoTaskList;

    public SaveListWorker(MemoInfo memoTaskList) {
        this.mMemoTaskList = memoTaskList;
    }

    @Override
    protected Object doInBackground() throws Exception {
        // Read before any save, so it reflects whether the memo arrived without an id (0 or
        // negative).
        boolean isNew = mMemoTaskList.memo.getId() < 1;
        Dao<Memo, Long> memoDao = getDBHelper().getDao(Memo.class);
        final Dao<Task, ?> taskDao = getDBHelper().getDao(Task.class);

        Memo memo = mMemoTaskList.memo;
        int checkedDone = 0;
        final List<Task> tasks = mMemoTaskList.tasks;
        for (Task task : tasks)
            if (task.isChecked()) checkedDone += 1;
        // The memo counts as done only when every task is checked: 2 of 3 gives false, 3 of 3
        // gives true, and an empty list gives true because 0 equals 0.
        memo.setChecked(checkedDone == tasks.size());

        mMemoTaskList.memo.setModified(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());

        if (TextUtils.isEmpty(memo.getName())) {
            int currentId = 0;
            if (isNew) {
                // Descending stickyId puts the highest id first; with highest 7 the default name
                // gets 8, and with no memos it gets 1.
                Memo prev = memoDao.queryBuilder().orderBy(
                        "stickyId", false).queryForFirst();
                if (prev != null) {
                    currentId = (int) prev.getId();
                }
            } else {
                currentId = (int) memo.getId();
            }
            memo.setName(String.format(Locale.US,
                    getContext().getString(R.string.default_list_name),
                    memo.getId() > 0 ? memo.getId() : currentId + 1));
        }
		if (mMemoTaskList.memo.getId() > 0) {
            memoDao.update(memo);
            final long parentId = memo.getId();
            // Deleting every task of this memo before recreating them from the list makes the
            // stored tasks match the edited list, removals included; both steps run in one batch
            // call.
            taskDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DeleteBuilder<Task, ?> delBuilder = taskDao
                            .deleteBuilder();
                    delBuilder.where().eq("stickyId", parentId);
                    delBuilder.delete();

                    for (Task task : tasks) {
                        task.setParentId(parentId);
                        taskDao.create(task);
                    }
                    return null;
                }
            });
        } else {
            // A new memo gets the current highest order value plus one, or 0 when the table is
            // empty.
            Memo prev = memoDao.queryBuilder()
                    .orderBy("order", false).queryForFirst();
            int order = 0;
            if (prev != null) order = prev.getOrder() + 1;
            memo.setOrder(order);
            memo = memoDao.createIfNotExists(memo);
            final long parentId = memo.getId();
            taskDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Task task : tasks) {
                        task.setParentId(parentId);
                        taskDao.create(task);
                    }
                    return null;
                }
            });
        }

        // update widgets
        Updater.updateWidgetsUpdate(getContext(), getDBHelper(), memo.getId());
        MemoUris.notifyMemoChanged(getContext(), memo.getId());
        // Only new memos send a selection change, to the first position.
        if (isNew) {
            Eventer.sendSelectedChange(getContext(), Eventer.Source.SAVE, Eventer.POSITION_FIRST);
        }
        return null;
    }
}
