/*
 * Keeps sticky-note home screen widgets in step with the database. Each intent names an action
 * plus an array of widget ids, and the IntentService handles intents one at a time on its worker
 * thread. A create request stores a MemoWidget row that binds the first widget id to a memo, then
 * draws that widget. An update request rebuilds each STICKY widget's RemoteViews from its Memo and
 * that memo's Task rows, and a delete request removes the widget rows. The database helper is
 * taken from the application in onCreate and handed back in onDestroy, so every handler relies on
 * mDbHelper having been set first.
 */
package org.raltazo.tasks.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.raltazo.tasks.R;
import org.raltazo.tasks.activity.HomeActivity;
import org.raltazo.tasks.app.MemoApplication;
import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoWidget;
import org.raltazo.tasks.data.Task;

public class StickyWidgetService extends IntentService {
    
    /**
     * Helper borrowed from MemoApplication for the life of the service; every DAO used by the
     * handlers comes from it.
     */
    private OrmLiteSqliteOpenHelper mDbHelper;
    
    public static final String ACTION_DELETE_WIDGET = "actionDeleteWidget";
    public static final String ACTION_CREATE_WIDGET = "actionCreateWidget";
    public static final String ACTION_UPDATE_WIDGET = "actionUpdateWidget";
    public static final String ACTION_FLIP_WIDGET = "actionFlipWidget";
    
    /**
     * Key of an int[] of widget ids; all three handlers read it with getIntArrayExtra.
     */
    public static final String EXTRA_WIDGETS_ID = "extraWidgetId";
    /**
     * Key of the memo id as a long; createWidget uses -1 when the extra is absent.
     */
    public static final String EXTRA_STICKY_ID = "extraStickyId";
    public static final String EXTRA_CHECK_ID = "extraCheckId";

    public StickyWidgetService() {
        // The name passed to IntentService labels its worker thread.
        super("StickyWidgetSerivce");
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
        
        // Released only when onCreate obtained a helper, so each getDBHelper call here is matched
        // by one releaseDBHelper call.
        if(mDbHelper != null){
            MemoApplication app = (MemoApplication) getApplicationContext();
            app.releaseDBHelper();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Create is handled before update so the new MemoWidget row already exists when
        // updateWidget looks it up by id.
        boolean created = false;
        
        if(ACTION_CREATE_WIDGET.equals(intent.getAction())){
            created = true;
            createWidget(intent);
        }
        
        // a freshly created widget is drawn right away
        if(ACTION_UPDATE_WIDGET.equals(intent.getAction()) || created){
            updateWidget(intent);
        }
        
        if(ACTION_DELETE_WIDGET.equals(intent.getAction())){
            deleteWidget(intent);
        }
    }
    
    /**
     * For each id, looks up its MemoWidget row; ids with no row, or with a type other than STICKY,
     * are skipped and their widget is left as it was. A found memo is drawn with its color, text
     * and open-task badge, while a missing memo turns the widget into a removed notice. All
     * lookups run inside one ORMLite batch on the widget DAO.
     */
    private void updateWidget(Intent intent){
        try {
            final int[] widgetIds = intent.getIntArrayExtra(EXTRA_WIDGETS_ID);
            final Dao<MemoWidget, Integer> widgetDao = mDbHelper.getDao(MemoWidget.class);
            final Dao<Memo, Long> stickyDao = mDbHelper.getDao(Memo.class);
            final Dao<Task, ?> checkDao = mDbHelper.getDao(Task.class);
            
            widgetDao.callBatchTasks(new Callable<Void>() {
                
                @Override
                public Void call() throws SQLException {
                    for(int i=0; i<widgetIds.length; i++){
                        final int widgetId = widgetIds[i];
                        final MemoWidget widget = widgetDao.queryForId(widgetId);
                        
                        if(widget != null){
                            if(widget.getType() == MemoWidget.Type.STICKY){
                                RemoteViews remView = new RemoteViews(getPackageName(),R.layout.widget_sticky_light);
                                
                                final long stickyId = widget.getStickyId();
                                
                                final Memo memo = stickyDao.queryForId(stickyId);
                                if(memo != null){
                                    // Tapping the text opens HomeActivity with this widget's id
                                    // and the memo selected.
                                    Intent titleClickIntent = new Intent(StickyWidgetService.this,HomeActivity.class);
                                    titleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                    // unique data keeps a separate PendingIntent per widget
                                    titleClickIntent.setData(Uri.parse(titleClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                                    // The memo id is added after the data URI is built, so it is
                                    // not part of the PendingIntent's identity;
                                    // FLAG_UPDATE_CURRENT then replaces it in an existing
                                    // PendingIntent when the widget is rebound to another memo.
                                    titleClickIntent.putExtra(HomeActivity.EXTRA_SELECTED_ID, stickyId);
                                    PendingIntent titleClickPendingIntent = PendingIntent.getActivity(
                                            StickyWidgetService.this, 1, titleClickIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    remView.setOnClickPendingIntent(R.id.text_desc, titleClickPendingIntent);
                                    
                                    // Finds which entry of sticky_colors resolves to the memo's
                                    // stored color value. The loop does not stop early, so if two
                                    // entries resolve to the same value the last one wins; -1
                                    // means no entry matched.
                                    int colorId = -1;
                                    TypedArray stickyColors = getResources().obtainTypedArray(R.array.sticky_colors);
                                    for (int j = 0; j < stickyColors.length(); j++) {
                                        int resourceId = stickyColors.getResourceId(j, 0);
                                        if(getResources().getColor(resourceId) == memo.getColor()){
                                            colorId = resourceId;
                                        }
                                    }
                                    // A TypedArray must be recycled once read.
                                    stickyColors.recycle();
                                    
                                    // Example: a memo whose color equals the value of
                                    // R.color.green gets colorId R.color.green, so the text gets
                                    // widget_green as its background. With no match, the
                                    // background from the layout is kept.
                                    if(colorId != -1){
                                        switch (colorId) {
                                        case R.color.purple:
                                            remView.setInt(R.id.text_desc, "setBackgroundResource", R.drawable.widget_purple);
                                            break;
                                        case R.color.green:
                                            remView.setInt(R.id.text_desc, "setBackgroundResource", R.drawable.widget_green);
                                            break;
                                        case R.color.yellow:
                                            remView.setInt(R.id.text_desc, "setBackgroundResource", R.drawable.widget_yellow);
                                            break;
                                        case R.color.red:
                                            remView.setInt(R.id.text_desc, "setBackgroundResource", R.drawable.widget_red);
                                            break;
                                        case R.color.blue:
                                            remView.setInt(R.id.text_desc, "setBackgroundResource", R.drawable.widget_blue);
                                            break;
                                        case R.color.gray:
                                            remView.setInt(R.id.text_desc, "setBackgroundResource", R.drawable.widget_gray);
                                            break;
                                        default:
                                            break;
                                        }
                                        
                                        // For list memos the badge background also takes the
                                        // matched color resource.
                                        if(memo.getType() == Memo.Type.LIST){
                                            remView.setInt(R.id.text_competed, "setBackgroundResource", colorId);
                                        }
                                    }

                                    CharSequence content;
                                    
                                    // Shows the description, or the name when the description is
                                    // null or empty.
                                    if(TextUtils.isEmpty(memo.getDescription())){
                                        content = memo.getName();
                                    }else{
                                        content = memo.getDescription();
                                    }
                                    
                                    // A checked memo has its whole text struck through, from 0 to
                                    // its length.
                                    if(memo.isChecked()){
                                        content = new SpannableString(content);
                                        ((SpannableString)content).setSpan(new StrikethroughSpan(), 0, content.length(), 0);
                                    }
                                    
                                    remView.setTextViewText(R.id.text_desc, content);
                                    
                                    // Counts all tasks of the memo and the ones marked checked;
                                    // the badge shows how many are still open.
                                    long count = checkDao.queryBuilder().where().eq("stickyId", stickyId).countOf();
                                    long completeCount = checkDao.queryBuilder().where().eq("stickyId", stickyId).and().eq("checked", true).countOf();
                                    
                                    // Example: 5 tasks with 2 checked show "3", 5 of 5 checked
                                    // show a check mark, and 0 tasks hide the badge.
                                    if(count > 0){
                                        remView.setViewVisibility(R.id.text_competed, View.VISIBLE);
                                        
                                        if(count != completeCount){
                                            remView.setTextViewText(R.id.text_competed, String.valueOf(count - completeCount));
                                        }else{
                                            remView.setTextViewText(R.id.text_competed, "\u2713");
                                        }
                                    }else{
                                        remView.setViewVisibility(R.id.text_competed, View.GONE);
                                    }
                                    
                                    // A checked memo's badge text becomes a check mark whatever
                                    // the counts, but when there are no tasks the badge was set to
                                    // GONE above and stays hidden.
                                    if(memo.isChecked()){
                                        remView.setTextViewText(R.id.text_competed, "\u2713");
                                    }
                                    
                                    // Each widget is pushed separately inside the loop, so earlier
                                    // widgets are already drawn if a later lookup throws.
                                    AppWidgetManager.getInstance(StickyWidgetService.this).updateAppWidget(widgetId, remView);
                                }else{
                                    // The memo row no longer exists, so the click opens
                                    // HomeActivity with -1 as the selected id.
                                    Intent titleClickIntent = new Intent(StickyWidgetService.this,HomeActivity.class);
                                    titleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                    titleClickIntent.setData(Uri.parse(titleClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                                    titleClickIntent.putExtra(HomeActivity.EXTRA_SELECTED_ID, -1L);
                                    PendingIntent titleClickPendingIntent = PendingIntent.getActivity(
                                            StickyWidgetService.this, 1, titleClickIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    remView.setOnClickPendingIntent(R.id.text_desc, titleClickPendingIntent);
                                    
                                    remView.setViewVisibility(R.id.text_competed, View.GONE);
                                    remView.setTextViewText(R.id.text_desc, StickyWidgetService.this.getString(R.string.sticky_removed));
                                    // Replaces any colored background from an earlier draw with
                                    // white.
                                    remView.setInt(R.id.text_desc, "setBackgroundResource", android.R.color.white);
                                    AppWidgetManager.getInstance(StickyWidgetService.this).updateAppWidget(widgetId, remView);
                                }
                            }
                        }
                    }
                    
                    return null;
                }
            });
            
        } catch (SQLException e) {
            SysLog.e("CheckListFactory", "DB Error" , e);
        } catch (Exception e){}
    }
    
    /**
     * Deletes the MemoWidget row for each given id within one batch on the widget DAO.
     */
    private void deleteWidget(Intent intent){
        try {
            final int[] widgetIds = intent.getIntArrayExtra(EXTRA_WIDGETS_ID);
            final Dao<MemoWidget, Integer> widgetDao = mDbHelper.getDao(MemoWidget.class);
            
            widgetDao.callBatchTasks(new Callable<Void>() {
                
                @Override
                public Void call() throws SQLException {
                    for(int i=0; i<widgetIds.length; i++){
                            widgetDao.deleteById(widgetIds[i]);
                    }
                    
                    return null;
                }
            });
        } catch (SQLException e) {
            SysLog.e("CheckListFactory", "DB Error" , e);
        } catch (Exception e){}
    }
    
    /**
     * Binds only the first id of the array to the memo. createOrUpdate overwrites an existing row
     * with that id, so a repeated create rebinds the widget instead of failing.
     */
    private void createWidget(Intent intent){
        long stickyId = intent.getLongExtra(EXTRA_STICKY_ID, -1);
        int[] widgetIds = intent.getIntArrayExtra(EXTRA_WIDGETS_ID);
        
        try {
            Dao<MemoWidget, ?> dao = mDbHelper.getDao(MemoWidget.class);
            MemoWidget widget = new MemoWidget();
            widget.setId(widgetIds[0]);
            widget.setType(MemoWidget.Type.STICKY);
            widget.setStickyId(stickyId);
            dao.createOrUpdate(widget);
        } catch (SQLException e) {
            SysLog.e("CheckListFactory", "DB Error" , e);
        }
    }
}
