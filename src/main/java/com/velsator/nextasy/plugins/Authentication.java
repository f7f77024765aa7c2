/*
 * Bridges a JavaScript "authenticate" call to the session layer. execute packs the stored username
 * and password, the optional coordinates and the callback into a parameter map, then hands it to
 * SessionManager with this object as listener. The same map comes back in the listener methods,
 * which take the callback out of it to answer JavaScript with the session ID or an error message.
 * initialize must run before execute, because it loads the credentials provider that execute
 * reads.
 */
package com.velsator.nextasy.plugins;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

import com.velsator.nextasy.session.SessionListener;
import com.velsator.nextasy.session.SessionManager;
import com.velsator.nextasy.location.PositionController;
import com.velsator.nextasy.prefs.PreferencesData;
import com.velsator.nextasy.prefs.PreferencesManager;

public class Authentication extends CordovaPlugin implements SessionListener {
	public static String logTag = "Authentication";
	
	/**
	 * Set in initialize and null until then, so execute fails if it is called first.
	 */
	private PreferencesData credentialsProvider = null;
	
	@Override
	public void onRegistrationError(Exception e, Map sessionParams) {
	}

	@Override
	public void onRegistrationSuccess(Map sessionParams) {
	}

	@Override
	public void onAuthenticationError(Exception e, Map sessionParams) {
		LOG.d(logTag, "Authentication error: " + e.getMessage());

		// This is the callback that execute put into the map. A message supplied by the session
		// layer under ERROR_MESSAGE_PARAM takes precedence over the exception's own text.
		CallbackContext callbackContext = (CallbackContext) sessionParams.get("CALLBACK_CONTEXT_PARAM");
		String authErrorMessage = (String) sessionParams.get("ERROR_MESSAGE_PARAM");
		if (authErrorMessage == null) {
			callbackContext.error(e.getMessage());
		}
		else {
			callbackContext.error(authErrorMessage);
		}
	}

	@Override
	public void onAuthenticationSuccess(Map sessionParams) {
		LOG.d(logTag, "Authentication success");
		
		// Return the session ID
		CallbackContext callbackContext = (CallbackContext) sessionParams.get("CALLBACK_CONTEXT_PARAM");
		callbackContext.success((String) sessionParams.get("SESSION_ID_PARAM"));
	}

	@Override
	public boolean execute(String action, JSONArray options, CallbackContext callbackContext)
		throws JSONException {
		// Any action other than "authenticate" leaves this false, which Cordova reports to
		// JavaScript as an unknown action.
		boolean result = false;
		
		if (action.equals("authenticate")) {
			result = true;

			// Get current location if available
			String latitude = "0.0";
			String longitude = "0.0";
			// Index 0 is latitude and index 1 is longitude, and missing or null entries keep
			// "0.0". With a one-element array, isNull(1) is true for the out-of-range index, so
			// only latitude is set.
			if (options != null && options.length() != 0) {
				if (!options.isNull(0)) {
					latitude = PositionController.formatCoordinate(options.getDouble(0));
				}
				if (!options.isNull(1))	{
					longitude = PositionController.formatCoordinate(options.getDouble(1));
				}
			}
			
			Map sessionParams = new HashMap();
			String username = credentialsProvider.getUsername();
			String password = credentialsProvider.getPassword();
			sessionParams.put("USERNAME_PARAM", username);
			sessionParams.put("PASSWORD_PARAM", password);
			sessionParams.put("LAT_PARAM", latitude);
			sessionParams.put("LON_PARAM", longitude);
			sessionParams.put("CALLBACK_CONTEXT_PARAM", callbackContext);
			SessionManager.getInstance().authenticate(cordova.getActivity(), sessionParams, this);
		}
		
		return result;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		// Get the credentials provider
		credentialsProvider = PreferencesManager.getInstance().getData();
	}
}
