package com.velsator.nextasy.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.LOG;

/**
 * Process-wide network state: "none" without a connected network, else the network's type name in
 * lower case.
 */
public class NetworkMonitor {

    public static String TAG = "NetworkMonitor";

    private static NetworkMonitor instance = null;

    ConnectivityManager connectivityManager = null;
    String networkState = "none";

    private final List listeners = new ArrayList();
    private NetworkStateReceiver receiver = null;
    private Context receiverContext = null;

    public static synchronized NetworkMonitor getInstance() {

        if (instance == null) {
            instance = new NetworkMonitor();
        }

        return instance;
    }

    private NetworkMonitor() {}

    static String getNetworkState(NetworkMonitor monitor, NetworkInfo networkInfo) {

        if (networkInfo == null || !networkInfo.isConnected()) {
            return "none";
        }

        return networkInfo.getTypeName().toLowerCase();
    }

    static void notifyStateChanged(NetworkMonitor monitor, String state) {

        LOG.b(TAG, "Network state changed: " + state);

        for (Object listener : monitor.listeners.toArray()) {
            ((NetworkListener) listener).onStateChanged(state);
        }
    }

    public String getState() {
        return networkState;
    }

    public boolean isOnline() {
        return !networkState.equals("none");
    }

    public synchronized void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the current state and follows the connectivity changes seen by the context.
     */
    public void addConnectionListener(Context context) {

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkState = getNetworkState(this, connectivityManager.getActiveNetworkInfo());

        LOG.b(TAG, "Network state: " + networkState);

        removeConnectionListener(receiverContext);
        receiver = new NetworkStateReceiver(this);
        receiverContext = context;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Stops following the connectivity changes, when the context is the one that follows them.
     */
    public void removeConnectionListener(Context context) {

        if (receiver != null && context == receiverContext) {
            context.unregisterReceiver(receiver);
            receiver = null;
            receiverContext = null;
        }
    }
}
