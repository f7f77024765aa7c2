/*
 * Cordova plugin that answers JavaScript queries about the device, the app, the user session and
 * the launching intent, and can end the main activity. The constructor fills build and locale
 * values and sets empty placeholders. initialize then replaces the placeholders with display
 * metrics, detected hardware features, carrier name, app name and version. execute reads those
 * fields, or singleton state such as stored preferences and the session, so its device and app
 * answers rely on initialize having already run.
 */
package com.velsator.nextasy.plugins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velsator.nextasy.activity.MainActivity;
import com.velsator.nextasy.http.ResourceLookup;
import com.velsator.nextasy.http.UrlUtils;
import com.velsator.nextasy.prefs.PreferencesManager;
import com.velsator.nextasy.session.SessionManager;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nextasy extends CordovaPlugin {

	public static String NEXTASY_TAG = "Nextasy";
	private String manufacturer;
	private String model;
	private String osName;
	private String displayWidth;
	private String displayHeight;
	private String displaySize;
	/**
	 * Held as JSON array text, e.g. ["hasCamera","hasGps"], and sent as a string value, not as a
	 * nested array.
	 */
	private String capabilities;
	private String language;
	private String carrier;
	private String appName;
	private String appVersion;

	public Nextasy() {
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		osName = "Android";
		displayWidth = "";
		displayHeight = "";
		displaySize = "";
		// Captured once at construction, so a later locale change is not reflected.
		language = Locale.getDefault().getLanguage();
		capabilities = "[]";
		carrier = "";
		appName = "";
		appVersion = "";
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("getDeviceInfo")) {
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("manufacturer", manufacturer);
			deviceInfo.put("model", model);
			deviceInfo.put("osName", osName);
			deviceInfo.put("displayWidth", displayWidth);
			deviceInfo.put("displayHeight", displayHeight);
			deviceInfo.put("displaySize", displaySize);
			deviceInfo.put("language", language);
			deviceInfo.put("capabilities", capabilities);
			deviceInfo.put("carrier", carrier);
			callbackContext.success(deviceInfo);
		} else if (action.equals("getApplicationInfo")) {
			JSONObject appInfo = new JSONObject();
			appInfo.put("name", appName);
			appInfo.put("version", appVersion);
			appInfo.put("host", com.velsator.nextasy.http.AppSettings.getInstance().getServerUrl());
			callbackContext.success(appInfo);
		} else if (action.equals("getUserInfo")) {
			// With no stored username the result is an empty object. Otherwise loggedin is the
			// text true or false, depending on whether a session id exists.
			JSONObject userInfo = new JSONObject();
			String username = PreferencesManager.getInstance().getData().getUsername();
			if (username != null) {
				userInfo.put("username", username);
				String loggedin = "false";
				if (SessionManager.getInstance().getSessionId() != null) {
					loggedin = "true";
				}
				userInfo.put("loggedin", loggedin);
			}
			callbackContext.success(userInfo);
		} else if (action.equals("getSessionId")) {
			String sessionID = SessionManager.getInstance().getSessionId();
			if (sessionID != null) {
				JSONObject sessionIDResponse = new JSONObject();
				sessionIDResponse.put("sessionId", sessionID);
				callbackContext.success(sessionIDResponse);
			} else {
				callbackContext.error("No sessionId available");
			}
		} else if (action.equals("getLaunchingUrl")) {
			JSONObject response = new JSONObject();
			Uri uri = cordova.getActivity().getIntent().getData();
			if (uri != null) {
				response.put("url", uri.toString());
				String query = uri.getQuery();
				if (query != null) {
					JSONObject parameters = new JSONObject();
					Set<String> keys = UrlUtils.getQueryKeys(uri);
					for (String key : keys) {
						String value = uri.getQueryParameter(key);
						parameters.put(key, value);
					}
					response.put("parameters", parameters);
				}
			}
			callbackContext.success(response);
		} else if (action.equals("exit")) {
			((MainActivity) cordova.getActivity()).endActivity();
		} else {
			// Returning false lets Cordova report the action as invalid.
			return false;
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		displayWidth = cordova.getActivity().getResources().getDisplayMetrics().widthPixels + "";
		displayHeight = cordova.getActivity().getResources().getDisplayMetrics().heightPixels + "";
		// The diagonal from ResourceLookup is formatted to one decimal. The comma is replaced so
		// that locales using a decimal comma still give 4.7 rather than 4,7.
		displaySize = new DecimalFormat("#0.0").format(ResourceLookup.getDisplaySize(cordova.getActivity())).replace(",", ".");
		StringBuilder capabilitiesDetected = new StringBuilder("[");
		PackageManager packageManager = cordova.getActivity().getPackageManager();
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			capabilitiesDetected.append("\"hasCamera\",");
		}
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			capabilitiesDetected.append("\"hasGps\",");
		}
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
			capabilitiesDetected.append("\"hasNfc\",");
		}
		capabilities = capabilitiesDetected.toString();
		// Each detected feature appends a trailing comma, and the last one is cut here. With no
		// features the result is [].
		if (capabilities.endsWith(",")) {
			capabilities = capabilities.substring(0, capabilities.length() - 1);
		}
		capabilities = capabilities + "]";
		TelephonyManager manager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		carrier = manager.getNetworkOperatorName();
		// The resource id is resolved with the web view's context, but the string is read through
		// the activity.
		appName = cordova.getActivity().getString(ResourceLookup.getResourceId(webView.getContext(), "app_name", "string"));

		try {
			PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			LOG.d(Nextasy.NEXTASY_TAG, "Exception retrieving appVersion: " + ex.getMessage(), ex);
		}
	}
}
