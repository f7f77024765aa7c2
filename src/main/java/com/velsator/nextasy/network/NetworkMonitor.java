/*
 * Keeps one shared network state and tells registered listeners when it changes.
 * addConnectionListener reads the active network through the context's ConnectivityManager, then
 * registers a NetworkStateReceiver for connectivity broadcasts and hands it this monitor. getState
 * and isOnline read the stored string, and isOnline compares it with "none". Listener and receiver
 * lists are separate: listeners hear state changes, while receivers are kept per context so
 * removeConnectionListener can unregister them.
 */
package com.velsator.nextasy.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.LOG;

/**
 * Process-wide network state: "none" without a connected network, else the network's type name in
 * lower case.
 */
public class NetworkMonitor {

    public static String TAG = "NetworkMonitor";

    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot each create
     * a monitor.
     */
    private static NetworkMonitor instance = null;

    ConnectivityManager connectivityManager = null;
    /**
     * Starts as "none", so isOnline is false until addConnectionListener has read the active
     * network.
     */
    String networkState = "none";

    private final List listeners = new ArrayList();
    /**
     * Keyed by context, so removeConnectionListener unregisters the very receiver object that was
     * registered for that context.
     */
    private final Map receivers = new HashMap();

    public static synchronized NetworkMonitor getInstance() {

        if (instance == null) {
            instance = new NetworkMonitor();
        }

        return instance;
    }

    private NetworkMonitor() {}

    static String getNetworkState(NetworkMonitor monitor, NetworkInfo networkInfo) {

        // A null info (no active network) and an info that is not connected both give "none";
        // otherwise a type name such as "WIFI" gives "wifi".
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "none";
        }

        return networkInfo.getTypeName().toLowerCase();
    }

    static void notifyStateChanged(NetworkMonitor monitor, String state) {

        LOG.d(TAG, "Network state changed: " + state);

        // Loops over a toArray copy, so a listener that adds or removes listeners during its call
        // does not disturb the loop.
        for (Object listener : monitor.listeners.toArray()) {
            ((NetworkListener) listener).onStateChanged(state);
        }
    }

    public String getState() {
        return networkState;
    }

    public boolean isOnline() {
        // Any state other than "none", such as "wifi" or "mobile", counts as online.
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
        // The state is read here before the receiver is registered, so it is current even if no
        // broadcast ever arrives.
        networkState = getNetworkState(this, connectivityManager.getActiveNetworkInfo());

        LOG.d(TAG, "Network state: " + networkState);

        NetworkStateReceiver receiver = new NetworkStateReceiver(this);
        receivers.put(context, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Stops following the connectivity changes seen by the context.
     */
    public void removeConnectionListener(Context context) {

        // remove gives null for a context that was never added or was already removed, and then
        // nothing is unregistered.
        NetworkStateReceiver receiver = (NetworkStateReceiver) receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }
}
