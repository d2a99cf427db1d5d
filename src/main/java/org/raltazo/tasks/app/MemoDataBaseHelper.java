/*
 * Creates and upgrades the SQLite schema through ORMLite for memos, their tasks and widget
 * records. A fresh install creates the three tables at DB_VERSION 7. onUpgrade runs every step
 * from the stored version upward: widget type, memo type derived from tasks and description,
 * created and modified times, splitting memos that hold both a note and a list, and a manual order
 * column. A failed upgrade is rethrown, so opening the database fails.
 */
package org.raltazo.tasks.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.raltazo.tasks.data.Memo;
import org.raltazo.tasks.data.MemoWidget;
import org.raltazo.tasks.data.Task;

public class MemoDataBaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String DB_NAME = "stickywidget";
    /**
     * Raising this runs onUpgrade with the stored version; a new step belongs in a new case after
     * case 6.
     */
    public static final int DB_VERSION = 7;

    public MemoDataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Errors here are logged and not rethrown, so opening continues.
        try {
            TableUtils.createTable(connectionSource, Memo.class);
            TableUtils.createTable(connectionSource, Task.class);
            TableUtils.createTable(connectionSource, MemoWidget.class);
        } catch (SQLException e) {
            SysLog.e("MemoDataBaseHelper", e.getMessage(), e);
        } catch (Exception e) {
            SysLog.e("MemoDataBaseHelper", e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // each step falls through to the following ones
            switch (oldVersion) {
                case 1: {
                    final Dao<MemoWidget, Long> widgetDao = getDao(MemoWidget.class);
                    // Adds the type column and then sets every existing widget to CHECK_LIST in
                    // one batch.
                    widgetDao.executeRawNoArgs("ALTER TABLE 'StickyWidget' ADD COLUMN 'widgetType' INTEGER");
                    final List<MemoWidget> all = widgetDao.queryForAll();
                    widgetDao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (MemoWidget widget : all) {
                                widget.setType(MemoWidget.Type.CHECK_LIST);
                                widgetDao.update(widget);
                            }

                            return null;
                        }
                    });

                }

                case 2:
                case 3: {
                    final Dao<Memo, Long> memoDao = getDao(Memo.class);
                    final Dao<Task, Long> taskDao = getDao(Task.class);
                    memoDao.executeRawNoArgs("ALTER TABLE 'Sticky' ADD COLUMN 'type' INTEGER");
                    // Only the columns this version has: created, modified and order come later.
                    final List<Memo> stickies = memoDao.queryBuilder().selectColumns(Memo.Columns.ID, Memo.Columns.DESC).query();
                    memoDao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (Memo sticky : stickies) {
                                // A memo with tasks becomes LIST when its description is empty and
                                // NOTE_AND_LIST otherwise; a memo without tasks becomes NOTE. A
                                // memo with description "x" and 3 tasks becomes NOTE_AND_LIST and
                                // is split in case 5.
                                if (taskDao.queryBuilder().setCountOf(true).where().eq("stickyId", sticky.getId()).countOf() > 0) {
                                    if (TextUtils.isEmpty(sticky.getDescription())) {
                                        sticky.setType(Memo.Type.LIST);
                                    } else {
                                        sticky.setType(Memo.Type.NOTE_AND_LIST);
                                    }
                                } else {
                                    sticky.setType(Memo.Type.NOTE);
                                }

                                // Only the type column is written, by id, so the update names no
                                // column this schema version lacks.
                                UpdateBuilder<Memo, Long> typeUpdate = memoDao.updateBuilder();
                                typeUpdate.updateColumnValue(Memo.Columns.TYPE, sticky.getType()).where().idEq(sticky.getId());
                                typeUpdate.update();
                            }

                            return null;
                        }
                    });
                }

                case 4: {
                    final Dao<Memo, Long> memoDao = getDao(Memo.class);
                    memoDao.executeRawNoArgs(String.format(Locale.US, "ALTER TABLE '%s' ADD COLUMN '%s' LONG", Memo.TABLE, Memo.Columns.CREATED));
                    memoDao.executeRawNoArgs(String.format(Locale.US, "ALTER TABLE '%s' ADD COLUMN '%s' LONG", Memo.TABLE, Memo.Columns.MODIFIED));
                    // Every existing memo gets the same instant as both its created and modified
                    // time.
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    UpdateBuilder<Memo, Long> updateBuilder = memoDao.updateBuilder();
                    updateBuilder.updateColumnValue(Memo.Columns.CREATED, now.getTime());
                    updateBuilder.updateColumnValue(Memo.Columns.MODIFIED, now.getTime());
                    updateBuilder.update();
                }

                case 5: {
                    final Dao<Memo, Long> memoDao = getDao(Memo.class);
                    final Dao<Task, ?> taskDao = getDao(Task.class);

                    // splits every type 0 memo: its tasks move to a new type 1 memo, the original becomes type 2
                    memoDao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Only ids are selected, since the rest of the row is copied in SQL.
                            Iterator<Memo> iterator = memoDao.queryBuilder().selectColumns(Memo.Columns.ID).where().eq(Memo.Columns.TYPE, Memo.Type.NOTE_AND_LIST).query().iterator();

                            while (iterator.hasNext()) {
                                Memo memo = iterator.next();

                                // The list memo copies the memo's row in SQL, as the order column
                                // that the DAO writes is only added in case 6. The tasks are moved
                                // to its generated id.
                                memoDao.executeRaw("INSERT INTO 'Sticky' (name, color, created, modified, checked, type) "
                                        + "SELECT name, color, created, modified, checked, ? FROM 'Sticky' WHERE stickyId = ?",
                                        String.valueOf(Memo.Type.LIST), String.valueOf(memo.getId()));
                                // Read right after the insert on the same DAO, so it gives the new
                                // list memo's row id.
                                long listMemoId = memoDao.queryRawValue("SELECT last_insert_rowid()");

                                UpdateBuilder<Task, ?> updateBuilder = taskDao.updateBuilder();
                                // All tasks of the original memo move to the new list memo; the
                                // original keeps only its note and becomes NOTE.
                                updateBuilder.where().eq("stickyId", memo.getId());
                                updateBuilder.updateColumnValue("stickyId", listMemoId);
                                updateBuilder.update();

                                UpdateBuilder<Memo, Long> typeUpdate = memoDao.updateBuilder();
                                typeUpdate.updateColumnValue(Memo.Columns.TYPE, Memo.Type.NOTE).where().idEq(memo.getId());
                                typeUpdate.update();
                            }

                            return null;
                        }
                    });
                }

                case 6: {
                    final Dao<Memo, Long> memoDao = getDao(Memo.class);
                    memoDao.executeRawNoArgs("ALTER TABLE 'Sticky' ADD COLUMN 'order' INTEGER");
                    UpdateBuilder<Memo, Long> updateBuilder = memoDao.updateBuilder();
                    // Each memo's order is set to its own id, so the existing id order becomes the
                    // initial manual order.
                    updateBuilder.updateColumnExpression("order", "stickyId");
                    updateBuilder.update();
                }
            }

            // A target version of 1 drops all three tables with their rows and creates them again.
            if (newVersion == 1) {
                TableUtils.dropTable(connectionSource, Memo.class, true);
                TableUtils.dropTable(connectionSource, Task.class, true);
                TableUtils.dropTable(connectionSource, MemoWidget.class, true);
                onCreate(database, connectionSource);
            }
        } catch (SQLException e) {
            SysLog.e("StickyDBHelper", "", e);
            // Rolls the upgrade back, so the version stays and the next open tries again.
            throw new RuntimeException(e);
        } catch (Exception e) {
            SysLog.e("StickyDBHelper", "", e);
            throw new RuntimeException(e);
        }
    }
}
