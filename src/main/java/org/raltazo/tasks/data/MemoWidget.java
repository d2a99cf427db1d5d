/*
 * Maps a widget id to a widget type and the memo id it refers to, stored as one row of the
 * StickyWidget table through ORMLite.
 */
package org.raltazo.tasks.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MemoWidget.TABLE)
public class MemoWidget {
    public static final String TABLE = "StickyWidget";

    public static class Columns {
        public static final String ID = "widgetId";
        public static final String TYPE = "widgetType";
        public static final String PARENT_ID = "stickyId";
    }

    public static class Type {
        public static final int CHECK_LIST = 0;
        public static final int STICKY = 1;
    }

    /**
     * id = true means the caller supplies the key, so setId must be called before saving, unlike
     * Memo's generated id.
     */
    @DatabaseField(columnName = Columns.ID, id = true)
    private int mId;
    @DatabaseField(columnName = Columns.TYPE)
    private int mType;
    /**
     * The column name stickyId matches Memo's id column.
     */
    @DatabaseField(columnName = Columns.PARENT_ID)
    private long mStickyId;

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setId(int id) {
        mId = id;
    }

    public long getStickyId() {
        return mStickyId;
    }

    public void setStickyId(long stickyId) {
        mStickyId = stickyId;
    }
}
