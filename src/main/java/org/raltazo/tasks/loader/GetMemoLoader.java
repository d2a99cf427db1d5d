/*
 * Loads a single memo by id, keyed to that memo's own URI from MemoUris.getMemoUri, which
 * notifyMemoChanged also signals.
 */
package org.raltazo.tasks.loader;

import android.content.Context;

import com.arellomobile.android.anlibsupport.async.AbsDataBaseLoader;
import com.arellomobile.android.anlibsupport.async.DataBaseException;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.raltazo.tasks.data.Memo;

public class GetMemoLoader extends AbsDataBaseLoader<Memo> {
    private final long mMemoId;

    public GetMemoLoader(Context context, long memoId) {
        super(context, MemoUris.getMemoUri(memoId));
        mMemoId = memoId;
    }

    @Override
    protected Memo getResult() throws DataBaseException, SQLException {
        Dao<Memo, Long> memoDao = getDBHelper().getDao(Memo.class);
        // queryForId returns null when no row has this id, so callers must handle a null result.
        return memoDao.queryForId(mMemoId);
    }
}
