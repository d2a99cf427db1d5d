/*
 * Gives memo fragments opt-in delivery of app events. subscribeToEvents registers a local receiver
 * for Eventer's filter, and each broadcast is decoded into an event and a source and passed to
 * onReceive, which subclasses override. The subscription flag is annotated for saved state and
 * outlives onStop, so onStart registers again, while the receiver itself is dropped in every
 * onStop.
 */
package org.raltazo.tasks.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.arellomobile.android.anlibsupport.app.AnLibFragment;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;

import org.raltazo.tasks.app.Eventer;

public class BaseMemoFragment extends AnLibFragment {
    @InjectSavedState
    private boolean mSubscribed;

    private BroadcastReceiver mEventReceiver;

    /**
     * Registration lasts until the next onStop, which unregisters but keeps the flag, so onStart
     * registers again.
     */
    protected void subscribeToEvents() {
        mSubscribed = true;
        mEventReceiver = new EventBroadcastReceiver();
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mEventReceiver, Eventer.getEventFilter());
    }

    protected void unsubscrubeFromEvents() {
        mSubscribed = false;
        if (mEventReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mEventReceiver);
            mEventReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers after a restart only if the saved flag is still true and no receiver is
        // registered yet.
        if (mSubscribed && mEventReceiver == null) {
            subscribeToEvents();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // unsubscrubeFromEvents clears mSubscribed, so the value is captured first and restored
        // after the receiver is removed.
        boolean subscribed = mSubscribed;
        unsubscrubeFromEvents();
        mSubscribed = subscribed;
    }

    private class EventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseMemoFragment.this.onReceive(Eventer.getEvent(intent),
                    Eventer.getSource(intent), intent);
        }
    }

    /**
     * This does nothing by default. LocalBroadcastManager delivers on the main thread, so
     * overrides may touch views.
     */
    protected void onReceive(Eventer.Event event, Eventer.Source source, Intent data) {
    }
}
