/*
 * Turns memo changes into widget refreshes. It reads MemoWidget rows, splits their widget ids by
 * type, and sends each group as an int[] with ACTION_UPDATE_WIDGET to CheckListWidgetService or
 * StickyWidgetService. updateWidgetsTheme does this for check-list widgets on its own thread with
 * its own helper, while the other two widget methods use the caller's helper and leave its release
 * to the caller. updateFontScale applies the stored font-size preference to the resources of the
 * given context.
 */
package org.raltazo.tasks.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.arellomobile.android.anlibsupport.app.ApplicationClient;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.MemoWidget;

@SuppressLint("NewApi")
public class Updater {
    /**
     * Returns at once, because a new thread queries all widget rows and does the database work off
     * the caller's thread. Only CHECK_LIST widgets are refreshed; sticky widgets are not touched.
     */
    public static void updateWidgetsTheme(final Context context){
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // The client supplies a helper that must be released when done; the release comes
                // after the try, so it still runs when the query throws SQLException.
                ApplicationClient client = new ApplicationClient(context);
                OrmLiteSqliteOpenHelper helper = client.getDBHelper();
                
                try{
              //update list widgets
                    Dao<MemoWidget,?> dao = helper.getDao(MemoWidget.class);
                    List<MemoWidget> widgets = dao.queryBuilder().query();
                    ArrayList<Integer> widgetLists = new ArrayList<Integer>();
                    
                    for (MemoWidget stickyWidget : widgets) {
                        int id = stickyWidget.getId();
                        
                        if(stickyWidget.getType() == MemoWidget.Type.CHECK_LIST){
                            widgetLists.add(id);
                            // Asks each list widget to re-query its collection view so its rows
                            // are rebuilt with the new theme.
                            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(id, R.id.list_sticky_checks);
                        }
                    }
                    
                    if(widgetLists.size() > 0){
                        // Copies the boxed ids into an int[], the type the service request carries
                        // under EXTRA_WIDGETS_ID.
                        int[] widgetsId = new int[widgetLists.size()];
                        int i=0;
                        for (Integer id : widgetLists) {
                            widgetsId[i++] = id;
                        }
                        
                        widgetLists.clear();
                        
                        Intent intent = new Intent(context, CheckListWidgetService.class);
                        intent.setAction(CheckListWidgetService.ACTION_UPDATE_WIDGET);
                        intent.putExtra(CheckListWidgetService.EXTRA_WIDGETS_ID, widgetsId);
                        context.startService(intent);
                    }
                } catch (SQLException e) {
                    SysLog.e("Updater.updateWidgetsTheme", e + "");
                }
                
                client.releaseDBHelpder();
            }
        }).start();
    }
    
    /**
     * Refreshes every widget bound to one memo. Check-list widgets get a data-changed notice and
     * share one service request, and sticky widgets share one request to StickyWidgetService. When
     * no widget is bound, no service is started. SQLException is passed on to the caller.
     */
    public static void updateWidgetsUpdate(Context context, OrmLiteSqliteOpenHelper helper, long stickyId) throws SQLException{
        Dao<MemoWidget,?> dao = helper.getDao(MemoWidget.class);
        // Widgets of any type other than CHECK_LIST or STICKY are skipped by the loop below.
        List<MemoWidget> widgets = dao.queryBuilder().where().eq("stickyId", stickyId).query();
        
        ArrayList<Integer> widgetLists = new ArrayList<Integer>();
        ArrayList<Integer> widgetStickies = new ArrayList<Integer>();
        
        for (MemoWidget stickyWidget : widgets) {
            int id = stickyWidget.getId();
            if(stickyWidget.getType() == MemoWidget.Type.CHECK_LIST){
                widgetLists.add(id);
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(id, R.id.list_sticky_checks);
            }else if(stickyWidget.getType() == MemoWidget.Type.STICKY){
                widgetStickies.add(id);
            }
        }
        
        if(widgetLists.size() > 0){
            int[] widgetsId = new int[widgetLists.size()];
            int i=0;
            for (Integer id : widgetLists) {
                widgetsId[i++] = id;
            }
            
            widgetLists.clear();
            
            Intent intent = new Intent(context, CheckListWidgetService.class);
            intent.setAction(CheckListWidgetService.ACTION_UPDATE_WIDGET);
            intent.putExtra(CheckListWidgetService.EXTRA_WIDGETS_ID, widgetsId);
            context.startService(intent);
        }
        
        if(widgetStickies.size() > 0){
            int[] widgetsId = new int[widgetStickies.size()];
            int i=0;
            for (Integer id : widgetStickies) {
                widgetsId[i++] = id;
            }
            
            widgetStickies.clear();
            
            Intent intent = new Intent(context, StickyWidgetService.class);
            intent.setAction(StickyWidgetService.ACTION_UPDATE_WIDGET);
            intent.putExtra(StickyWidgetService.EXTRA_WIDGETS_ID, widgetsId);
            context.startService(intent);
        }
    }
    
    /**
     * Refreshes every widget bound to any of the given memo ids. Unlike updateWidgetsUpdate, it
     * sends check-list widgets no data-changed notice and relies on the service request alone.
     * When a memo row no longer exists, StickyWidgetService draws its widgets as a removed notice.
     */
    public static void updateWidgetsRemove(Context context, OrmLiteSqliteOpenHelper helper, Collection<Long> stickyIds) throws SQLException{
        Dao<MemoWidget,?> dao = helper.getDao(MemoWidget.class);
        List<MemoWidget> widgets = dao.queryBuilder().where().in("stickyId", stickyIds).query();
        
        
        ArrayList<Integer> widgetLists = new ArrayList<Integer>();
        ArrayList<Integer> widgetStickies = new ArrayList<Integer>();
        
        for (MemoWidget stickyWidget : widgets) {
            int id = stickyWidget.getId();
            
            if(stickyWidget.getType() == MemoWidget.Type.CHECK_LIST){
                widgetLists.add(id);
            }else if(stickyWidget.getType() == MemoWidget.Type.STICKY){
                widgetStickies.add(id);
            }
        }
        
        if(widgetLists.size() > 0){
            int[] widgetsId = new int[widgetLists.size()];
            int i=0;
            for (Integer id : widgetLists) {
                widgetsId[i++] = id;
            }
            
            widgetLists.clear();
            
            Intent intent = new Intent(context, CheckListWidgetService.class);
            intent.setAction(CheckListWidgetService.ACTION_UPDATE_WIDGET);
            intent.putExtra(CheckListWidgetService.EXTRA_WIDGETS_ID, widgetsId);
            context.startService(intent);
        }
        
        if(widgetStickies.size() > 0){
            int[] widgetsId = new int[widgetStickies.size()];
            int i=0;
            for (Integer id : widgetStickies) {
                widgetsId[i++] = id;
            }
            
            widgetStickies.clear();
            
            Intent intent = new Intent(context, StickyWidgetService.class);
            intent.setAction(StickyWidgetService.ACTION_UPDATE_WIDGET);
            intent.putExtra(StickyWidgetService.EXTRA_WIDGETS_ID, widgetsId);
            context.startService(intent);
        }
    }
    
    /**
     * Maps the stored preference string to a scale. Each value string is compared in turn and the
     * last match sets the scale, which stays 1.0 when nothing matches. Example: a stored value
     * equal to font_scale_val_1_5 gives 1.5f.
     */
    public static void updateFontScale(Context context){
        String scalePref = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.font_scale_key), context.getString(R.string.font_scale_1_0));
        
        float fontScale = 1.0f;
        if(context.getString(R.string.font_scale_val_0_75).equals(scalePref)){
            fontScale = 0.75f;
        }
        
        if(context.getString(R.string.font_scale_val_1_0).equals(scalePref)){
            fontScale = 1.0f;
        }
        
        if(context.getString(R.string.font_scale_val_1_25).equals(scalePref)){
            fontScale = 1.25f;
        }
        
        if(context.getString(R.string.font_scale_val_1_5).equals(scalePref)){
            fontScale = 1.5f;
        }
        
        if(context.getString(R.string.font_scale_val_1_75).equals(scalePref)){
            fontScale = 1.75f;
        }
        
        if(context.getString(R.string.font_scale_val_2_0).equals(scalePref)){
            fontScale = 2.0f;
        }
        
        // Writes the scale into the configuration of the resources and applies it with the current
        // display metrics, so text loaded from this context's resources afterwards uses the new
        // scale.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = fontScale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
