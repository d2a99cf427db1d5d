/*
 * Represents one checklist entry of a memo, persisted to the StickyCheck table through ORMLite,
 * mapped to JSON keys and passed between components as a Parcelable. Its parent id ties it to a
 * memo, and its order field drives sorting through compareTo. The parcel constructor reads fields
 * in the same order writeToParcel writes them.
 */
package org.raltazo.tasks.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.arellomobile.android.anlibsupport.json.JsonField;
import com.arellomobile.android.anlibsupport.json.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonObject("Task")
@DatabaseTable(tableName = Task.TABLE)
public class Task implements Parcelable, Comparable<Task> {
    public static final String TABLE = "StickyCheck";

    public static final class Columns {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String CHECKED = "checked";
        public static final String PARENT_ID = "stickyId";
        public static final String ORDER = "order";
    }

    @JsonField("id")
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    private long mId;
    @JsonField("name")
    @DatabaseField(columnName = Columns.NAME)
    private String mName;
    @JsonField("checked")
    @DatabaseField(columnName = Columns.CHECKED)
    private boolean mChecked;
    /**
     * This holds the owning Memo's id; the stickyId column matches Memo's id column.
     */
    @JsonField("parentId")
    @DatabaseField(columnName = Columns.PARENT_ID)
    private long mParentId;
    /**
     * This is the entry's position within the memo's list, and compareTo sorts by it.
     */
    @JsonField("order")
    @DatabaseField(columnName = Columns.ORDER)
    private int mOrder;

    public Task() {
    }

    public String getName() {
        return mName;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public long getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeString(this.mName);
        // Checked travels as 1 or 0 and is read back as true for any positive value.
        dest.writeInt(this.mChecked ? 1 : 0);
        dest.writeLong(this.mParentId);
        dest.writeInt(mOrder);
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * The field order here mirrors writeToParcel.
     */
    public Task(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mChecked = in.readInt() > 0;
        mParentId = in.readLong();
        mOrder = in.readInt();
    }

    /**
     * Sorts ascending by order: orders 3 and 5 give -1, and equal orders give 0. Explicit
     * comparisons avoid the int overflow that subtracting one order from the other could cause.
     */
    @Override
    public int compareTo(Task another) {
        int anOrder = another.getOrder();
        return mOrder < anOrder ? -1 : mOrder == anOrder ? 0 : 1;
    }
}
