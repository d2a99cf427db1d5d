/*
 * Writes back every memo in the given list in one batch, then notifies memo observers; each memo
 * row is updated in full, so whatever order values the caller set on the Memo objects are stored
 * along with their other fields.
 */
package org.raltazo.tasks.worker;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.dao.Dao;

import java.util.List;
import java.util.concurrent.Callable;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.loader.MemoUris;

public class UpdateMemoOrderWorker extends AbsWorker<Object> {
	private List<MemoInfo> mMemos;

	public UpdateMemoOrderWorker(List<MemoInfo> memos) {
		this.mMemos = memos;
	}

	@Override
	protected Object doInBackground() throws Exception {
		final Dao<Memo, ?> memoDao = getDBHelper().getDao(Memo.class);

		memoDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (MemoInfo mem : mMemos) {
					memoDao.update(mem.memo);
				}
				return null;
			}
		});
		MemoUris.notifyMemosChanged(getContext());
		return null;
	}
}
