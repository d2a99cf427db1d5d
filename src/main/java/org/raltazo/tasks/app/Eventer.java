/*
 * Sends and reads in-app events through LocalBroadcastManager under a single action. Each Intent
 * carries an Event kind, a Source naming the sending part of the app, and data under EXTRA_DATA: a
 * MemoInfo for MEMO_CHANGE or an int position for SELECTED_CHANGE. Receivers register with
 * getEventFilter and read the extras with getEvent, getSource and EXTRA_DATA.
 */
package org.raltazo.tasks.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import org.raltazo.tasks.data.MemoInfo;

public class Eventer {
    private Eventer() {

    }

    /**
     * Position value that makes sendSelectedChange wait before sending.
     */
    public static final int POSITION_FIRST = -1;
    private static final String ACTION_LOCAL_EVENT = "ACTION_LOCAL_EVENT";

    private static final String EXTRA_EVENT = "extraEvent";
    public static final String EXTRA_DATA = "extraData";
    private static final String EXTRA_SOURCE = "extraSource";

    public static void sendMemoChange(Context context, Source source, MemoInfo memoInfo) {
        Intent intent = new Intent(ACTION_LOCAL_EVENT);
        intent.putExtra(EXTRA_EVENT, Event.MEMO_CHANGE);
        intent.putExtra(EXTRA_DATA, memoInfo);
        intent.putExtra(EXTRA_SOURCE, source);

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        broadcaster.sendBroadcast(intent);
    }

    public static void sendSelectedChange(Context context, Source source, int position) {
        final Intent intent = new Intent(ACTION_LOCAL_EVENT);
        intent.putExtra(EXTRA_EVENT, Event.SELECTED_CHANGE);
        intent.putExtra(EXTRA_DATA, position);
        intent.putExtra(EXTRA_SOURCE, source);

        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);

        // The first-position event is posted 400 ms later on the main looper; any other position
        // is broadcast at once.
        if (position == POSITION_FIRST) {
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    broadcaster.sendBroadcast(intent);
                }
            }, 400);

        } else {
            broadcaster.sendBroadcast(intent);
        }
    }

    public static IntentFilter getEventFilter() {
        return new IntentFilter(ACTION_LOCAL_EVENT);
    }

    public static Event getEvent(Intent intent) {
        // Both enums are Serializable, so they travel as serializable extras and are cast back
        // here; a missing extra gives null.
        return (Event) intent.getSerializableExtra(EXTRA_EVENT);
    }

    public static Source getSource(Intent intent) {
        return (Source) intent.getSerializableExtra(EXTRA_SOURCE);
    }

    public enum Source {
        SAVE, LIST, DETAILS
    }

    public enum Event {
        MEMO_CHANGE, SELECTED_CHANGE
    }
}
