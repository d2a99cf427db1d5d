/*
 * Supplies the rows of a home-screen check list. Each row shows one Task's name with a checked or
 * unchecked box, and only tasks whose stickyId column equals the id given at construction are
 * listed. onCreate borrows the application's database helper, onDataSetChanged reloads the task
 * list through it, getCount, getViewAt and getItemId read that list, and onDestroy returns the
 * helper and drops the list. Each row carries its task id in a fill-in intent, so a tap reaches
 * the click template that CheckListWidgetService sets on the list.
 */
package org.raltazo.tasks.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.app.MemoApplication;
import org.raltazo.tasks.data.Task;

/**
 * Note! this Factory bound to stickys id, and will not properly works if sticky id will be changed.
 * Also this Factory cannot handle a sticky note itself, you have to update widget manually in order
 * to persists widgets' UI either.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class CheckListFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Null until the first successful load and again after onDestroy; getCount reports zero while
     * it is null.
     */
    private List<Task> mChecks;
    private OrmLiteSqliteOpenHelper mDbHelper;
    private final long mStickyId;
    private Context mContext;

    public CheckListFactory(Context context, long stickyId, int widgetId) {
        mStickyId = stickyId;
        mContext = context;
    }

    @Override
    public void onCreate() {
        MemoApplication app = (MemoApplication) mContext.getApplicationContext();
        // Paired with app.releaseDBHelper() in onDestroy, so every factory created must also be
        // destroyed to balance the count.
        mDbHelper = app.getDBHelper();
    }

    @Override
    public void onDataSetChanged() {
        try {
            Dao<Task, ?> checkDao = mDbHelper.getDao(Task.class);
            // Tasks are sorted ascending by the order column, so row positions follow the stored
            // task order. A missing sticky id arrives as -1 and is matched as is. If the query
            // throws, the error is only logged and the previously loaded list stays in place.
            mChecks = checkDao
                    .queryBuilder()
                    .orderBy("order", true)
                    .where()
                    /* search checkses by loaders sticky id */
                    .eq("stickyId", mStickyId)
                    .query();
        } catch (SQLException e) {
            SysLog.e("CheckListFactory", "DB Error", e);
        }
    }

    @Override
    public void onDestroy() {
        MemoApplication app = (MemoApplication) mContext.getApplicationContext();
        app.releaseDBHelper();
        if (mChecks != null) {
            mChecks.clear();
            mChecks = null;
        }
        mDbHelper = null;
        mContext = null;
    }

    @Override
    public int getCount() {
        // Returning zero while nothing is loaded keeps getViewAt and getItemId from being asked
        // for positions in a null list.
        return mChecks == null ? 0 : mChecks.size();

    }

    @Override
    public RemoteViews getViewAt(int position) {
        final Task stickyCheck = mChecks.get(position);
        // The layout is resolved for every row, so rows follow the current theme setting and hour
        // at the moment they are drawn.
        RemoteViews remViews = new RemoteViews(mContext.getPackageName(), getWidgetLayout());
        remViews.setTextViewText(R.id.text_check_name, stickyCheck.getName());
        if (stickyCheck.isChecked()) {
            remViews.setImageViewResource(R.id.image_check, R.drawable.btn_check_on_holo_light);
        } else {
            remViews.setImageViewResource(R.id.image_check, R.drawable.btn_check_off_holo_light);
        }
        
     // fill in intent with extras!
        final Intent fillIntent = new Intent();
        Bundle extras = new Bundle();
        // Only the task id is added here. The system merges this extra into the
        // ACTION_UPDATE_CHECK template that CheckListWidgetService sets on the list, so tapping
        // the row toggles exactly this task.
        extras.putLong(CheckListWidgetService.EXTRA_CHECK_ID, getItemId(position));
        fillIntent.putExtras(extras);
        remViews.setOnClickFillInIntent(R.id.cont_list_item, fillIntent);
        
        return remViews;
    }
    
    private int getWidgetLayout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String theme = prefs.getString(mContext.getString(R.string.theme_key),
                mContext.getString(R.string.theme_auto_day_night_value));
        if (theme.equals(mContext.getString(R.string.theme_auto_day_night_value))) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The auto theme treats 6:00 through 19:59 as day: hour 6 or 19 picks light, while
            // hour 5 or 20 picks dark.
            if (hour <= 19 && hour >= 6) {
                theme = mContext.getString(R.string.theme_light_value);
            } else {
                theme = mContext.getString(R.string.theme_dark_value);
            }
        }
        
        // Any stored value other than the dark one, including an unrecognised value, falls through
        // to the light row layout.
        if (theme.equals(mContext.getString(R.string.theme_dark_value))) {
            return R.layout.item_widget_dark;
        } else {
            return R.layout.item_widget;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the tasks' database ids, which is what lets hasStableIds return true. The
        // list is read directly, so position must be below getCount.
        return mChecks.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
