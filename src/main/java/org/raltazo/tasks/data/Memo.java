/*
 * Holds one memo as a record that three mechanisms share: ORMLite maps the annotated fields to the
 * Sticky table, the JSON annotations map them to keys under Memo, and Parcelable lets a memo cross
 * Android component boundaries. Type says whether the memo is a list or a note, and Columns gives
 * the column names other code queries by. The parcel write and read sides must keep the same field
 * order, since a parcel carries no field names. Order is stored in the database and the parcel but
 * has no JSON key.
 */
package org.raltazo.tasks.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.arellomobile.android.anlibsupport.json.JsonField;
import com.arellomobile.android.anlibsupport.json.JsonObject;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@JsonObject("Memo")
@DatabaseTable(tableName = Memo.TABLE)
public class Memo implements Parcelable {
    public static final String TABLE = "Sticky";

    /**
     * The pattern is day, month and four-digit year, a literal T, then 24-hour time, and the JSON
     * date fields parse with it. Fixing the formatter to Locale.US keeps the output independent of
     * the device locale.
     */
    public static final String DATE_FORMAT = "dd:MM:yyyy'T'HH:mm:ss";
    public static final SimpleDateFormat sDateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    public static final class Columns {
        /**
         * This is the same column name as PARENT_ID in Task and MemoWidget, which hold the id of
         * the memo they belong to.
         */
        public static final String ID = "stickyId";
        public static final String NAME = "name";
        public static final String CREATED = "created";
        public static final String MODIFIED = "modified";
        public static final String COLOR = "color";
        public static final String DESC = "desc";
        public static final String CHECKED = "checked";
        public static final String TYPE = "type";
        public static final String ORDER = "order";
    }

    public static class Type {
        /**
         * Although deprecated, 0 is still the value of mType on a memo built with the no-argument
         * constructor until setType is called.
         */
        @Deprecated
        public static final int NOTE_AND_LIST = 0;
        public static final int LIST = 1;
        public static final int NOTE = 2;
    }

    /**
     * generatedId lets ORMLite assign the id on insert, so a new memo keeps 0 until it is saved.
     */
    @JsonField("id")
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    private long mId;
    @JsonField("name")
    @DatabaseField(columnName = Columns.NAME)
    private String mName;
    /**
     * The database stores this as epoch milliseconds, while JSON stores it as DATE_FORMAT text.
     */
    @JsonField(value = "created", datePattern = DATE_FORMAT)
    @DatabaseField(columnName = Columns.CREATED, dataType = DataType.DATE_LONG)
    private Date mCreated;
    @JsonField(value = "modified", datePattern = DATE_FORMAT)
    @DatabaseField(columnName = Columns.MODIFIED, dataType = DataType.DATE_LONG)
    private Date mModified;
    @JsonField("color")
    @DatabaseField(columnName = Columns.COLOR)
    private int mColor;
    @JsonField("type")
    @DatabaseField(columnName = Columns.TYPE)
    private int mType;
    @JsonField("description")
    @DatabaseField(columnName = Columns.DESC)
    private String mDescription;
    @JsonField("checked")
    @DatabaseField(columnName = Columns.CHECKED)
    private boolean mChecked;
    @DatabaseField(columnName = Columns.ORDER)
    private int mOrder;

    public Memo() {
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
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

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public Date getCreated() {
        return mCreated;
    }

    public void setCreated(Date created) {
        this.mCreated = created;
    }

    public Date getModified() {
        return mModified;
    }

    public void setModified(Date modified) {
        this.mModified = modified;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeInt(this.mColor);
        dest.writeInt(this.mType);
        // The boolean goes out as 1 or 0, and the reader treats any positive int as true.
        dest.writeInt(this.mChecked ? 1 : 0);
        // Dates travel as epoch milliseconds, so both must be set before writing.
        dest.writeLong(this.mCreated.getTime());
        dest.writeLong(this.mModified.getTime());
        dest.writeInt(getOrder());
    }

    public static final Parcelable.Creator<Memo> CREATOR = new Parcelable.Creator<Memo>() {
        @Override
        public Memo[] newArray(int size) {
            return new Memo[size];
        }

        @Override
        public Memo createFromParcel(Parcel source) {
            return new Memo(source);
        }
    };

    public Memo(Parcel in) {
        // Fields are read in exactly the order writeToParcel wrote them; reordering either side
        // alone mismatches every later value.
        mId = in.readLong();
        mName = in.readString();
        mDescription = in.readString();
        mColor = in.readInt();
        mType = in.readInt();
        mChecked = in.readInt() > 0;
        mCreated = new Date(in.readLong());
        mModified = new Date(in.readLong());
        setOrder(in.readInt());
    }
}
