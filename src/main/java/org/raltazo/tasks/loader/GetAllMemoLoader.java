/*
 * Loads all memos without task counts, tied to the same MEMO_URI as GetAllMemoInfoLoader.
 */
package org.raltazo.tasks.loader;

import android.content.Context;

import com.arellomobile.android.anlibsupport.async.AbsDataBaseLoader;
import com.arellomobile.android.anlibsupport.async.DataBaseException;

import java.sql.SQLException;
import java.util.List;

import org.raltazo.tasks.data.Memo;

public class GetAllMemoLoader extends AbsDataBaseLoader<List<Memo>>
{
	public GetAllMemoLoader(Context context)
	{
		super(context, MemoUris.MEMO_URI);
	}

	@Override
	protected List<Memo> getResult() throws DataBaseException, SQLException
	{
		// Sorted descending by order, the same way GetAllMemoInfoLoader sorts.
		return getDBHelper().getDao(Memo.class)
			.queryBuilder()
			.orderBy("order", false)
			.query();
	}
}
