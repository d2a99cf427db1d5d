/*
 * Background database loader that decides whether to offer the rate dialog, using a timestamp
 * stored under install_date_key as a small state machine. If no value is stored, it records the
 * current time. Once that time is more than seven days old, it answers true a single time and
 * stores -1, so later runs return false. Nothing is recorded or shown while the MemoWidget table
 * is empty.
 */
package org.raltazo.tasks.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.arellomobile.android.anlibsupport.async.AbsDataBaseLoader;
import com.arellomobile.android.anlibsupport.async.DataBaseException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.MemoWidget;

public class CheckNeedShowRateDialogLoader extends AbsDataBaseLoader<Boolean>
{
	public CheckNeedShowRateDialogLoader(Context context)
	{
		super(context);
	}

	@Override
	protected Boolean getResult() throws DataBaseException, SQLException
	{
		boolean needShow = false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		String key = getContext().getString(R.string.install_date_key);
		// -10 is the default for a missing key, kept distinct from the -1 "already shown" marker.
		long installDate = pref.getLong(key, -10);

		if (installDate == -1)
		{
			needShow = false;
		} else if( getDBHelper().getDao(MemoWidget.class).countOf() <= 0)
		{
			needShow = false;
		} else
		{
			Calendar calendar = Calendar.getInstance();
			if (installDate != -10) {
				Date date = new Date(installDate);
				// Example: if today is the 20th, moving back 7 days gives the 13th; a stored date
				// on the 10th is before that, so the dialog shows.
				calendar.add(Calendar.DAY_OF_MONTH, -7);

				if (date.before(calendar.getTime())) {
					needShow = true;

					SharedPreferences.Editor ed = pref.edit();
					ed.putLong(key, -1);
					ed.commit();
				}
			} else {
				SharedPreferences.Editor ed = pref.edit();
				ed.putLong(key, calendar.getTimeInMillis());
				ed.commit();
			}
		}

		return needShow;
	}
}
