/*
 * Keeps home-screen check-list widgets in step with the database, handling one intent at a time on
 * IntentService's worker thread. Creation stores a MemoWidget row that links a widget id to a
 * sticky and then renders it. Update re-renders the given widgets from their sticky, deletion
 * removes their rows, and a check toggle flips one Task and refreshes that sticky's widgets.
 * Rendering builds the header, title and counter views plus a remote list adapter, served by
 * CheckListWidgetRemoteViewService and CheckListFactory, whose row taps come back here as toggle
 * intents.
 */
package org.raltazo.tasks.widget;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.widget.RemoteViews;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.raltazo.tasks.R;
import org.raltazo.tasks.activity.HomeActivity;
import org.raltazo.tasks.app.MemoApplication;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoWidget;
import org.raltazo.tasks.data.Task;
import org.raltazo.tasks.loader.MemoUris;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CheckListWidgetService extends IntentService {
    
    public static final String ACTION_CREATE_WIDGET = "actionCreateWidget";
    public static final String ACTION_DELETE_WIDGET = "actionDeleteWidget";
    /** Calls with this action will reload widget storring in db */
    public static final String ACTION_UPDATE_WIDGET = "actionUpdateWidget";
    /** Calls with this action toggle a check and refresh the widgets of its sticky. */
    public static final String ACTION_UPDATE_CHECK = "actionUpdateCheck";
    public static final String ACTION_FLIP_WIDGET = "actionFlipWidget";
    
    /**
     * Holds the same string as CheckListWidgetRemoteViewService.EXTRA_WIDGET_ID, but here the
     * extra carries an int array of widget ids rather than a single id.
     */
    public static final String EXTRA_WIDGETS_ID = "extraWidgetId";
    public static final String EXTRA_STICKY_ID = "extraStickyId";
    public static final String EXTRA_CHECK_ID = "extraCheckId";
    
    /**
     * Borrowed from the application in onCreate and shared by every handler; because intents are
     * handled one after another on a single worker thread, handlers never use it concurrently.
     */
    private OrmLiteSqliteOpenHelper mDbHelper;

    public CheckListWidgetService() {
        super("CheckListWidgetService");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        MemoApplication app = (MemoApplication) getApplicationContext();
        mDbHelper = app.getDBHelper();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The release is guarded so that it only balances a helper that onCreate actually
        // obtained.
        if (mDbHelper != null) {
            MemoApplication app = (MemoApplication) getApplicationContext();
            app.releaseDBHelper();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A create request runs createWidget first and then falls into the update branch, because
        // updateWidget renders only widgets that already have a stored MemoWidget row.
        final boolean create = ACTION_CREATE_WIDGET.equals(intent.getAction());
        if (create) {
            createWidget(intent);
        }

        // updating of whole widget, deleting of widgets or toggling of a check.
        if (ACTION_UPDATE_WIDGET.equals(intent.getAction())
                || create) {
            updateWidget(intent);
        } else if (ACTION_DELETE_WIDGET.equals(intent.getAction())) {
            deleteWidget(intent);
        } else if (ACTION_UPDATE_CHECK.equals(intent.getAction())) {
            updateCheck(intent);
        }
    }

    /**
     * Toggles the task behind a tapped widget row, saves it, notifies content observers and then
     * refreshes the widgets of the task's parent.
     */
    private void updateCheck(Intent intent) {
        try {
            // The id comes from the per-row fill-in extra added by CheckListFactory. If no task
            // has this id, queryForId returns null and nothing is changed.
            long checkId = intent.getLongExtra(EXTRA_CHECK_ID, -1);
            Dao<Task, Long> checkDao = mDbHelper.getDao(Task.class);
            Task check = checkDao.queryForId(checkId);

            if (check != null) {
                // The stored flag is inverted rather than set to a fixed value, so two taps
                // restore the original state.
                check.setChecked(!check.isChecked());
                checkDao.update(check);

                // Appending check id to content URI
                Uri uri = Uri.withAppendedPath(
                        Uri.withAppendedPath(MemoUris.MEMO_URI, String.valueOf(check.getParentId())),
                        "check");
                // For a task with parent id 5 and id 12, the notified URI is MEMO_URI/5/check/12,
                // which lets observers of that memo's checks reload.
                uri = Uri.withAppendedPath(uri, String.valueOf(checkId));

                getContentResolver().notifyChange(uri, null);

                // The refresh is keyed by the task's parent id, not by the widget ids carried in
                // the intent.
                Updater.updateWidgetsUpdate(this, mDbHelper, check.getParentId());
            }
        } catch (SQLException e) {
            SysLog.e("UpdateWidgetService", "beda", e);
        }
    }

    /**
     * Removes the MemoWidget rows of widgets the system reports as deleted; an id with no stored
     * row deletes nothing.
     */
    private void deleteWidget(Intent intent) {
        try {

            final int[] widgetIds = intent.getIntArrayExtra(EXTRA_WIDGETS_ID);
            final Dao<MemoWidget, Integer> widgetDao = mDbHelper.getDao(MemoWidget.class);

            widgetDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    for (int i = 0; i < widgetIds.length; i++) {
                        widgetDao.deleteById(widgetIds[i]);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // Failures in any of these paths are only logged; the intent is not retried, so rows
            // may remain after an error.
            SysLog.e("UpdateWidgetService", "beda", e);
        } catch (Exception e) {
            // callBatchTasks throws Exception
            SysLog.e("UpdateWidgetService", "beda", e);
        }
    }

    /**
     * Renders each listed widget from its stored MemoWidget row and linked Memo. Widgets with no
     * row, or of a type other than CHECK_LIST, are left untouched.
     */
    private void updateWidget(Intent intent) {
        try {
            final int[] widgetIds = intent.getIntArrayExtra(EXTRA_WIDGETS_ID);
            final Dao<MemoWidget, Integer> widgetDao = mDbHelper.getDao(MemoWidget.class);
            final Dao<Memo, Long> stickyDao = mDbHelper.getDao(Memo.class);

            // All listed widgets are rendered inside one batch call, so their reads share it and
            // an exception stops the remaining widgets from being drawn.
            widgetDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    for (int i = 0; i < widgetIds.length; i++) {
                        final int widgetId = widgetIds[i];
                        MemoWidget widget = widgetDao.queryForId(widgetId);
                        RemoteViews remView;
                        // Skip unknown widgets and widgets not bound to a sticky.
                        if (widget == null || widget.getType() != MemoWidget.Type.CHECK_LIST) {
                            continue;
                        }
                        
                        final long stickyId = widget.getStickyId();
                        // A widget whose sticky row no longer exists falls through to the
                        // removed-sticky view in the else branch.
                        final Memo memo = stickyDao.queryForId(stickyId);
                        if (memo != null) {
                            remView = new RemoteViews(getPackageName(), getWidgetLayout(memo.getType()));
                            
                            Intent homeClickIntent = new Intent(CheckListWidgetService.this, HomeActivity.class);
                            homeClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            // Encoding the intent into its own data URI makes intents for
                            // different widgets differ under Intent.filterEquals. Without it,
                            // FLAG_UPDATE_CURRENT would overwrite one widget's PendingIntent
                            // extras with another's.
                            homeClickIntent.setData(Uri.parse(homeClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                            PendingIntent homeClickPendingIntent = PendingIntent.getActivity(
                                    CheckListWidgetService.this,
                                    0, // no requestCode
                                    homeClickIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            
                            remView.setOnClickPendingIntent(R.id.view_header_name, homeClickPendingIntent);

                            Intent titleClickIntent = new Intent(CheckListWidgetService.this, HomeActivity.class);
                            titleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            titleClickIntent.setData(Uri.parse(titleClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                            // Unlike the header intent, this one selects the sticky and uses
                            // request code 1, so the two stay separate PendingIntents.
                            titleClickIntent.putExtra(HomeActivity.EXTRA_SELECTED_ID, stickyId);
                            PendingIntent titleClickPendingIntent = PendingIntent.getActivity(
                                    CheckListWidgetService.this,
                                    1,
                                    titleClickIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            remView.setOnClickPendingIntent(R.id.image_sticky_indicator, titleClickPendingIntent);
                            remView.setOnClickPendingIntent(R.id.text_name, titleClickPendingIntent);
                            
                            // The completion counter is made clickable only for sticky types that
                            // hold checks.
                            if (memo.getType() == Memo.Type.LIST || memo.getType() == Memo.Type.NOTE_AND_LIST) {
                                remView.setOnClickPendingIntent(R.id.text_competed, titleClickPendingIntent);
                            }
                            
                            
                            // A value of -1 means no palette entry matched, and the header then
                            // keeps the colours defined by its layout.
                            int colorId = -1;
                            TypedArray colorArray = getResources()
                                    .obtainTypedArray(R.array.sticky_colors);
                            // Actual colour values are compared, not resource ids. The scan does
                            // not stop early, so if two palette entries share a colour, the last
                            // one wins.
                            for (int j = 0; j < colorArray.length(); j++) {
                                int resourceId = colorArray.getResourceId(j, 0);
                                // Convert color id to real color.
                                if (getResources().getColor(resourceId) == memo.getColor()) {
                                    colorId = resourceId;
                                }
                            }
                            colorArray.recycle(); // Recycle!
                            if (colorId != -1) {
                                // For an opaque colour such as 0xFF3366CC, the XOR clears the
                                // alpha to give 0x003366CC, and subtracting 0x78000000 wraps
                                // around to 0x883366CC, which is alpha 0x88.
                                remView.setInt(R.id.image_sticky_indicator,
                                        "setBackgroundResource", colorId);

                                // Calculating a translucent variant of the sticky color.
                                remView.setInt(R.id.view_header_name, "setBackgroundColor",
                                        ((memo.getColor() ^ 0xFF000000) - 0x78000000));
                            }
                            CharSequence name = memo.getName();
                            // Setting comleted to sticky
                            if (memo.isChecked()) {
                                name = new SpannableString(name);
                                ((SpannableString)name).setSpan(new StrikethroughSpan(), 0, name.length(), 0);
                            }
                            remView.setTextViewText(R.id.text_name, name);
                            remView.setTextViewText(R.id.text_desc, memo.getDescription());
                            
                            // get complete/uncompleted checks count
                            Dao<Task, Long> checkDao = mDbHelper.getDao(Task.class);
                            // Two count queries run on the same stickyId filter: the first counts
                            // all tasks, the second only the checked ones.
                            long total = checkDao.countOf(checkDao.queryBuilder().setCountOf(true)
                                    .where().eq("stickyId", memo.getId()).prepare());
                            long complete = checkDao.countOf(checkDao.queryBuilder().setCountOf(true)
                                    .where().eq("stickyId", memo.getId()).and()
                                    .eq("checked", true).prepare());
                            // With 2 of 5 tasks done, the indicator is formatted with (2, 5). When
                            // all tasks are done, or the sticky has none at all (0 < 0 is false),
                            // the completed string is shown instead.
                            if (complete < total) {
                                remView.setTextViewText(R.id.text_competed, 
                                        String.format(getString(R.string.complete_indicator), complete, total));
                            } else {
                                remView.setTextViewText(R.id.text_competed, 
                                        getString(R.string.completed));
                            }
                            
                            if (memo.getType() == Memo.Type.NOTE_AND_LIST) {
                                Intent flipToDescIntent = new Intent(CheckListWidgetService.this,
                                        CheckListWidgetService.class);
                                flipToDescIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                flipToDescIntent.setData(Uri.parse(flipToDescIntent.toUri(Intent.URI_INTENT_SCHEME)));
                                flipToDescIntent.setAction(ACTION_FLIP_WIDGET);
                                flipToDescIntent.putExtra(EXTRA_WIDGETS_ID, new int[] {widgetId});
                            }
                            
                            if (memo.getType() == Memo.Type.LIST || memo.getType() == Memo.Type.NOTE_AND_LIST) {
                                // The data URI gives each widget a distinct adapter intent.
                                // RemoteViewsService tells bindings apart by Intent.filterEquals,
                                // so without it, widgets could share one factory and show another
                                // sticky's checks.
                                Intent adapterIntent = new Intent(CheckListWidgetService.this, CheckListWidgetRemoteViewService.class);
                                adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
                                adapterIntent.putExtra(CheckListWidgetRemoteViewService.EXTRA_WIDGET_ID, widgetId);
                                adapterIntent.putExtra(CheckListWidgetRemoteViewService.EXTRA_STICKY_ID, stickyId);
                                remView.setRemoteAdapter(widgetId, R.id.list_sticky_checks, adapterIntent);

                                // This is the template that each row's fill-in intent merges into:
                                // the service receives ACTION_UPDATE_CHECK together with the row's
                                // EXTRA_CHECK_ID.
                                Intent itemClickIntent = new Intent(CheckListWidgetService.this, CheckListWidgetService.class);
                                itemClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                itemClickIntent.setData(Uri.parse(itemClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                                itemClickIntent.setAction(CheckListWidgetService.ACTION_UPDATE_CHECK);
                                itemClickIntent.putExtra(CheckListWidgetService.EXTRA_WIDGETS_ID, new int[] {widgetId});
                                PendingIntent itemClickPendingIntent = PendingIntent.getService(CheckListWidgetService.this,
                                        1, itemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                remView.setPendingIntentTemplate(R.id.list_sticky_checks, itemClickPendingIntent);
                            }
                            // The new RemoteViews fully replaces whatever the widget showed
                            // before.
                            AppWidgetManager.getInstance(CheckListWidgetService.this)
                                    .updateAppWidget(widgetId, remView);
                        } else {
                            // When the sticky is gone, the widget shows the note layout with a
                            // removed message and a transparent indicator instead.
                            remView = new RemoteViews(getPackageName(), getWidgetLayout(Memo.Type.NOTE));

                            Intent titleClickIntent = new Intent(CheckListWidgetService.this, HomeActivity.class);
                            // With no sticky to select, both the widget id and the selected id are
                            // sent as -1.
                            titleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                            titleClickIntent.setData(Uri.parse(titleClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                            titleClickIntent.putExtra(HomeActivity.EXTRA_SELECTED_ID, -1);
                            PendingIntent titleClickPendingIntent = PendingIntent.getActivity(
                                    CheckListWidgetService.this,
                                    1,
                                    titleClickIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            
                            remView.setOnClickPendingIntent(R.id.text_name, titleClickPendingIntent);
                            remView.setTextViewText(R.id.text_desc,
                                    getString(R.string.sticky_removed));
                            remView.setImageViewResource(R.id.image_sticky_indicator,
                                    R.drawable.transparent_bg);

                            AppWidgetManager.getInstance(CheckListWidgetService.this)
                                    .updateAppWidget(widgetId, remView);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            SysLog.e("UpdateWidgetService", "beda", e);
        } catch (Exception e) {
            // callBatchTasks throws Exception
            SysLog.e("UpdateWidgetService", "beda", e);
        }
    }

    /**
     * Binds a new widget to a sticky by storing a CHECK_LIST MemoWidget row.
     */
    private void createWidget(Intent intent) {
        final long stickyId = intent.getLongExtra(EXTRA_STICKY_ID, -1);
        final int[] widgetIds = intent.getIntArrayExtra(EXTRA_WIDGETS_ID);
        try {
            Dao<MemoWidget, ?> dao = mDbHelper.getDao(MemoWidget.class);
            MemoWidget widget = new MemoWidget();
            // Only widgetIds[0] is stored, so a create intent is expected to carry at least one
            // widget id together with the sticky id. createOrUpdate replaces any existing row for
            // the same widget id, rebinding it to the new sticky.
            widget.setId(widgetIds[0]);
            widget.setType(MemoWidget.Type.CHECK_LIST);
            widget.setStickyId(stickyId);
            dao.createOrUpdate(widget);
        } catch (SQLException e) {
            SysLog.e("UpdateWidgetService", "beda", e);
        }
    }
    
    /**
     * Uses the same day/night rule as CheckListFactory, with day from 6:00 to 19:59. The NOTE type
     * picks the note layout, and every other type picks the check-list layout.
     */
    private int getWidgetLayout(int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString(getString(R.string.theme_key),
                getString(R.string.theme_auto_day_night_value));
        if (theme.equals(getString(R.string.theme_auto_day_night_value))) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour <= 19 && hour >= 6) {
                theme = getString(R.string.theme_light_value);
            } else {
                theme = getString(R.string.theme_dark_value);
            }
        }
        
        if (theme.equals(getString(R.string.theme_dark_value))) {
            return type == Memo.Type.NOTE ? R.layout.widget_note_dark
                    : R.layout.widget_check_list_dark;
        } else {
            return type == Memo.Type.NOTE ? R.layout.widget_note_light
                    : R.layout.widget_check_list_light;
        }
        
    }

}
