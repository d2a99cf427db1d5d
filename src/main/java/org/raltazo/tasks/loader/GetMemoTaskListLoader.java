/*
 * Loads one memo together with its tasks and completion counts, keyed to that memo's URI. Tasks
 * are sorted ascending by order, the opposite direction from how the all-memo loaders sort memos.
 */
package org.raltazo.tasks.loader;

import android.content.Context;

import com.arellomobile.android.anlibsupport.async.AbsDataBaseLoader;
import com.arellomobile.android.anlibsupport.async.DataBaseException;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;

public class GetMemoTaskListLoader extends AbsDataBaseLoader<MemoInfo>
{
	private long mMemoId;
	public GetMemoTaskListLoader(Context context, long memoId)
	{
		super(context, MemoUris.getMemoUri(memoId));
		mMemoId = memoId;
	}

	@Override
	protected MemoInfo getResult() throws DataBaseException, SQLException
	{
		Dao<Memo, Long> stickydao = getDBHelper().getDao(Memo.class);
		Dao<Task, Long> checkdao = getDBHelper().getDao(Task.class);
		MemoInfo result = new MemoInfo();

		result.memo = stickydao.queryForId(mMemoId);

        if (result.memo != null)
        {
            // Only tasks whose stickyId matches this memo are fetched.
            result.tasks = checkdao.queryBuilder()
                    .orderBy("order", true)
                    .where()
                    .eq("stickyId", result.memo.getId())
                    .query();

            result.completed = checkdao.queryBuilder()
                    .where()
                    .eq("stickyId", result.memo.getId())
                    .and()
                    .eq("checked", true)
                    .countOf();
            // total comes from the list already fetched, which saves a query; completed still
            // needs its own count. Example: 5 tasks with 2 checked gives total 5 and completed 2.
            result.total = result.tasks.size();
        } else {
            // A missing memo yields null rather than an empty MemoInfo, so callers must check for
            // it.
            result = null;
        }

		return result;
	}
}
