/*
 * Callback told of a network state change, given as a string.
 */
package com.velsator.nextasy.network;

public interface NetworkListener {

    public abstract void onStateChanged(String value);
}
