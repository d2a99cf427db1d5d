/*
 * Deletes one or more memos together with their tasks, then refreshes widgets and memo observers.
 * The three constructors only put the ids into mIds. doInBackground removes Task rows whose
 * stickyId is in that list, then Memo rows with the same stickyId.
 */
package org.raltazo.tasks.worker;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.MemoUris;
import org.raltazo.tasks.widget.Updater;

public class RemoveMemoWorker extends AbsWorker<Void> {
	private List<Long> mIds;

	public RemoveMemoWorker(long id) {
		mIds = new ArrayList<Long>(1);
		mIds.add(id);
	}

	public RemoveMemoWorker(long[] ids) {
		mIds = new ArrayList<Long>(ids.length);
		for (int i = 0; i < ids.length; i++) {
			mIds.add(ids[i]);
		}
	}
	
	/**
	 * The caller's list is kept as is, so changing it before the worker runs changes what gets
	 * deleted.
	 */
	public RemoveMemoWorker(List<Long> ids) {
		this.mIds = ids;
	}

	@Override
	protected Void doInBackground() throws Exception {
		DeleteBuilder<Task, ?> delBuilder = getDBHelper().getDao(Task.class)
				.deleteBuilder();
		delBuilder.where().in("stickyId", mIds);
		delBuilder.delete();

		DeleteBuilder<Memo, ?> delMemoBuilder = getDBHelper()
				.getDao(Memo.class).deleteBuilder();
		delMemoBuilder.where().in("stickyId", mIds);
		delMemoBuilder.delete();

		Updater.updateWidgetsRemove(getContext(), getDBHelper(), mIds);
		MemoUris.notifyMemosChanged(getContext());
		return null;
	}
}
