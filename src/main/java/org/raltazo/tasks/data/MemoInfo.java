/*
 * Bundles a loaded memo with its tasks and the counts of completed and total tasks, so the whole
 * set can travel in one parcel. writeToParcel sends the task list as a Task array, and the parcel
 * constructor rebuilds it into an ArrayList, reading fields in the same order they were written.
 */
package org.raltazo.tasks.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MemoInfo implements Parcelable{
    public long completed;
    public long total;
    public Memo memo;
    public List<Task> tasks;

    public MemoInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(completed);
        dest.writeLong(total);
        dest.writeParcelable(memo, 0);
        // tasks must be non-null here; an empty list goes out as an empty array.
        dest.writeParcelableArray(tasks.toArray(new Task[tasks.size()]), 0);
    }

    public static Parcelable.Creator<MemoInfo> CREATOR = new Parcelable.Creator<MemoInfo>() {
        @Override
        public MemoInfo[] newArray(int size) {
            return new MemoInfo[size];
        }

        @Override
        public MemoInfo createFromParcel(Parcel source) {
            return new MemoInfo(source);
        }
    };

    public MemoInfo(Parcel in) {
        completed = in.readLong();
        total = in.readLong();
        memo = in.readParcelable(getClass().getClassLoader());
        Object[] array = in.readParcelableArray(Task.class.getClassLoader());
        tasks = new ArrayList<Task>(array.length);
        for (int i = 0; i < array.length; i++) {
            tasks.add((Task) array[i]);
        }
    }
}
