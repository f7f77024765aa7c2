/*
 * Handles connectivity broadcasts for a NetworkMonitor. It reads the active network, turns it into
 * a state string through NetworkMonitor.getNetworkState, and notifies only when that string
 * differs from the owner's stored state.
 */
package com.velsator.nextasy.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkStateReceiver extends BroadcastReceiver {

    final NetworkMonitor owner;

    NetworkStateReceiver(NetworkMonitor monitor) {
        super();
        this.owner = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = this.owner.connectivityManager;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        String state = NetworkMonitor.getNetworkState(this.owner, networkInfo);

        // Notifies first and then stores the new state, so later broadcasts with the same state
        // stay silent.
        if (!(state.equals(this.owner.networkState))) {
            NetworkMonitor.notifyStateChanged(this.owner, state);
            this.owner.networkState = state;
        }
    }
}
