/*
 * Sets the checked column of the given memos and of all their tasks in two bulk updates, then
 * refreshes the widget of each memo and notifies memo observers. The flag written is the negation
 * of the complete value passed in, and that value is also returned.
 */
package org.raltazo.tasks.worker;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.List;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.MemoUris;
import org.raltazo.tasks.widget.Updater;

public class UpdateCompleteMemoWorker extends AbsWorker<Object> {
	private boolean mComplete;
	private List<Long> mIds;

	public UpdateCompleteMemoWorker(boolean complete, List<Long> ids) {
		mComplete = complete;
		mIds = ids;
	}

	@Override
	protected Object doInBackground() throws Exception {
		Dao<Memo, ?> memoDao = getDBHelper().getDao(Memo.class);
		Dao<Task, ?> taskDao = getDBHelper().getDao(Task.class);
		UpdateBuilder<Memo, ?> updateMemoBuilder = memoDao.updateBuilder();
		updateMemoBuilder.where().in("stickyId", mIds);
		// For example, complete true writes checked false to every matching memo and task row.
		updateMemoBuilder.updateColumnValue("checked", !mComplete);
		updateMemoBuilder.update();
		UpdateBuilder<Task, ?> updateTaskBuilder = taskDao.updateBuilder();
		updateTaskBuilder.where().in("stickyId", mIds);
		updateTaskBuilder.updateColumnValue("checked", !mComplete);
		updateTaskBuilder.update();
		for (Long memoId : mIds) {
			Updater.updateWidgetsUpdate(getContext(), getDBHelper(), memoId);
		}
		MemoUris.notifyMemosChanged(getContext());
		return mComplete;
	}
}
