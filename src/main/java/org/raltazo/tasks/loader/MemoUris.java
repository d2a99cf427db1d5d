/*
 * Builds the content URIs that tie memo loaders to change notifications: MEMO_URI covers the whole
 * list, and there is one child URI per memo id.
 */
package org.raltazo.tasks.loader;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public final class MemoUris
{
	public static final String AUTHORITY = "org.raltazo.tasks";
	public static final String CHECK = "check";
	public static final String MEMO = "sticky";

	/**
	 * Locale.US keeps the formatting independent of the device locale.
	 */
	public static final Uri BASE_URI = Uri.parse(String.format(Locale.US, "content://%s", AUTHORITY));
	public static final Uri MEMO_URI = Uri.withAppendedPath(BASE_URI, MEMO);

    public static Uri getMemoUri(long id) {
        // A memo URI is MEMO_URI with the id appended; for example, id 5 ends in sticky/5.
        return Uri.withAppendedPath(MemoUris.MEMO_URI, Long.toString(id));
    }

	public static void notifyMemoChanged(Context context, long id) {
        // A null observer means no registered observer is skipped when notifying.
        context.getContentResolver().notifyChange(MemoUris.getMemoUri(id), null);
    }

	public static void notifyMemosChanged(Context context) {
        context.getContentResolver().notifyChange(MEMO_URI, null);
    }
}
