/*
 * Cordova plugin that lets JavaScript read and watch the network state kept by the NetworkMonitor
 * singleton, and restart the app online. execute dispatches on the action name. addWatch stores
 * the caller's CallbackContext under a name and keeps it open. Because initialize registers this
 * object as a NetworkListener, each onStateChanged call pushes the new state to every stored
 * context. clearWatch and onReset drop contexts, and onDestroy unregisters the listener.
 */
package com.velsator.nextasy.plugins;

import java.util.Collection;
import java.util.HashMap;

import com.velsator.nextasy.activity.MainActivity;
import com.velsator.nextasy.network.NetworkListener;
import com.velsator.nextasy.network.NetworkMonitor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * Plugin for getting and watching the device's network status.
 */
public class NextasyNetworkManager extends CordovaPlugin implements NetworkListener {

	public static String logTag = "NextasyNetworkManager";

	/**
	 * Maps a watch name to the CallbackContext from its addWatch call; adding the same name again
	 * replaces the earlier context, so a name has at most one watcher.
	 */
	private HashMap callbacks = new HashMap();

	// ********************
	// Overridden methods *
	// ********************

	@Override
	public boolean execute(String action, JSONArray inputs,
			final CallbackContext callbackContext) throws JSONException {
		// Stays false for an unrecognised action, which Cordova reports to JavaScript as an
		// invalid action.
		boolean result = false;

		if (action.equals("getCurrent")) {
			String networkState = NetworkMonitor.getInstance().getState();

			LOG.d(logTag, "Get current network status: " + networkState);

			// Sent without keepCallback, so the JavaScript callback fires only once.
			callbackContext.success(networkState);

			result = true;
		} else if (action.equals("addWatch")) {
			String name = inputs.getString(0);

			LOG.d(logTag, "Add network status watch: " + name);

			callbacks.put(name, callbackContext);

			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, NetworkMonitor
					.getInstance().getState());

			// Keeps the callback open so onStateChanged can send later states through the same
			// context; without it Cordova would release the callback after this first result.
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);

			result = true;
		} else if (action.equals("clearWatch")) {
			String name = inputs.getString(0);

			LOG.d(logTag, "Remove network status watch: " + name);

			// Removing an unknown name does nothing, and no result is sent back for this action.
			callbacks.remove(name);

			result = true;
		} else if (action.equals("switchOnline")) {
			LOG.d(logTag, "Switch online");

			// Throws ClassCastException if the hosting activity is not a MainActivity.
			MainActivity mainActivity = (MainActivity) cordova.getActivity();

			mainActivity.setProgressRequested(true);
			mainActivity.startUp();

			result = true;
		}

		return result;

	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Add listener
		NetworkMonitor.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Remove listener
		NetworkMonitor.getInstance().removeListener(this);
	}

	@Override
	public void onReset() {
		LOG.d(logTag, "Reset watches");

		// Cordova calls onReset when the page navigates or reloads, so contexts from the old page
		// are no longer sent changes.
		callbacks.clear();
	}

	// *** NetworkListener ***

	@Override
	public void onStateChanged(String state) {
		LOG.d(logTag, "Network status changed: " + state);

		// Sends one result per registered watch; with no watches nothing is sent.
		for (Object callbackContext : (Collection) callbacks.values()) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, state);

			pluginResult.setKeepCallback(true);
			((CallbackContext) callbackContext).sendPluginResult(pluginResult);
		}
	}
}
