/*
 * Saves a single note memo, creating it when it has no id and updating it otherwise, then
 * refreshes observers and widgets for it; a new note also sends a selection change to the first
 * position.
 */
package org.raltazo.tasks.worker;

import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.j256.ormlite.dao.Dao;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.raltazo.tasks.R;
import org.raltazo.tasks.app.Eventer;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.loader.MemoUris;
import org.raltazo.tasks.widget.Updater;

/**
 * Save note async processor.
 *
 */
public class SaveNoteWorker extends AbsWorker<Object> {
	private Memo mMemo;

	public SaveNoteWorker(Memo memo) {
		this.mMemo = memo;
	}

	@Override
	protected Object doInBackground() throws Exception {
		Dao<Memo, Long> memoDao = getDBHelper().getDao(Memo.class);

		boolean isNew = mMemo.getId() < 1;

		// A blank name becomes the numbered default note name, using the memo's own id or, for a
		// new memo, the highest stored stickyId plus one.
		if (TextUtils.isEmpty(mMemo.getName())) {
			int currentId = 0;
			if (isNew) {
				Memo prev = memoDao.queryBuilder().orderBy(
						"stickyId", false).queryForFirst();
				if (prev != null) {
					currentId = (int) prev.getId();
				}
			} else {
				currentId = (int) mMemo.getId();
			}
			mMemo.setName(String.format(Locale.US,
					getContext().getString(R.string.default_note_name),
					mMemo.getId() > 0 ? mMemo.getId() : currentId + 1));
		} else if (TextUtils.isEmpty(mMemo.getDescription())) {
			// Only reached when a name is present: a null or empty description is stored as an
			// empty string, while a note with a blank name keeps its description untouched.
			mMemo.setDescription("");
		}
		mMemo.setModified(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
		if (isNew) {
			Memo prev = memoDao.queryBuilder().orderBy(
					"order", false).queryForFirst();
			int order = 0;
			if (prev != null) {
				order = prev.getOrder() + 1;
			}
			mMemo.setOrder(order);
		}
        memoDao.createOrUpdate(mMemo);
        // update widgets
        MemoUris.notifyMemosChanged(getContext());
        Updater.updateWidgetsUpdate(getContext(), getDBHelper(), mMemo.getId());
        if (isNew) {
            Eventer.sendSelectedChange(getContext(), Eventer.Source.SAVE, Eventer.POSITION_FIRST);
        }

		return null;
	}
}
