/*
 * Publishes whether a network connection is active as a stream of Booleans. The constructor checks
 * the current state at once, then registers for connectivity broadcasts. Each broadcast re-checks
 * the active network and pushes the result into one BehaviorSubject, which subscribers receive
 * with repeated values dropped.
 */
package com.velnelin.laserexaminer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Tells whether the device has a network connection. The status replays the latest value to each
 * new subscriber and emits again on every connectivity change.
 */
public class NetworkConnectionStateMonitor {

    /**
     * Holds the application context, so the monitor does not keep a caller's activity alive.
     */
    private final Context context;
    private final BehaviorSubject<Boolean> connectionStatus = BehaviorSubject.create();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    @SuppressWarnings("deprecation")
    public NetworkConnectionStateMonitor(Context context) {
        this.context = context.getApplicationContext();
        // Runs before the receiver is registered, so the subject holds a value even before the
        // first broadcast.
        updateStatus();
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Observable<Boolean> getConnectionStatus() {
        // Repeated broadcasts that leave the state unchanged do not re-emit to subscribers.
        return connectionStatus.distinctUntilChanged();
    }

    @SuppressWarnings("deprecation")
    private void updateStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, reports false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        connectionStatus.onNext(info != null && info.isConnected());
    }
}
