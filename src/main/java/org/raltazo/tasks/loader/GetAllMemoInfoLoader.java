/*
 * Loads every memo paired with its task counts, passing MEMO_URI to the base loader;
 * MemoUris.notifyMemosChanged signals the same URI. Memos come sorted by the order column,
 * descending. Each memo is wrapped in a MemoInfo, and its totals come from the Task table.
 */
package org.raltazo.tasks.loader;

import android.content.Context;

import com.arellomobile.android.anlibsupport.async.AbsDataBaseLoader;
import com.arellomobile.android.anlibsupport.async.DataBaseException;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoInfo;
import org.raltazo.tasks.data.Task;

public class GetAllMemoInfoLoader extends AbsDataBaseLoader<List<MemoInfo>>
{
	public GetAllMemoInfoLoader(Context context)
	{
		super(context, MemoUris.MEMO_URI);
	}

	@Override
	protected List<MemoInfo> getResult() throws DataBaseException, SQLException
	{
		Dao<Task, ?> checkdao = getDBHelper().getDao(Task.class);
		// orderBy with false sorts descending, so the memo with the highest order value comes
		// first.
		List<Memo> stickies = getDBHelper().getDao(Memo.class)
				.queryBuilder()
				.orderBy("order", false)
				.query();

		List<MemoInfo> result = new ArrayList<MemoInfo>(stickies.size());

        for( Memo memo : stickies )
        {
            MemoInfo si = new MemoInfo();
            si.memo = memo;
            // Two count queries run for each memo, so the cost grows with the number of memos.
            // total counts every task whose stickyId matches; completed counts only those that are
            // also checked. Example: 4 tasks with 1 checked gives total 4 and completed 1.
            si.total = checkdao.countOf(checkdao.queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("stickyId", memo.getId())
                    .prepare());
            si.completed = checkdao.countOf(checkdao.queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("stickyId", memo.getId())
                    .and()
                    .eq("checked", true)
                    .prepare());
            result.add(si);
        }

		return result;
	}
}
