/*
 * Singleton that sends registration and authentication requests as JSON POST bodies, built from a
 * caller's params map plus device details, and receives the HTTP callbacks for both. The caller's
 * params map travels with the request under AUTHENTICATION_MAP_PARAMS and collects the outcome:
 * onResponse writes the credentials, session id, landing URL or an error message into it, and
 * onFinish reads it to choose the success or error method of the listener. Callbacks tell the two
 * requests apart only by comparing their url with the registration and authentication URLs from
 * AppSettings. The last session id received stays in the singleton until clearSession.
 */
package com.velsator.nextasy.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velsator.nextasy.http.AppSettings;
import com.velsator.nextasy.http.ResourceLookup;
import com.velsator.nextasy.net.HttpConnectionTaskController;
import com.velsator.nextasy.net.HttpListener;
import com.velsator.nextasy.net.HttpMethod;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for authentication requests to the server
 */
public class SessionManager implements HttpListener {
	
	/**
	 * Disable the Singleton constructor outside this class
	 */
	private SessionManager() {
		super();
	}
	
	public static String TAG = "AuthenticationManager";
	
	/**
	 * singleton instance
	 */
	private static SessionManager instance = null;
	
	/**
	 * current session id
	 */
	private String sessionId = null;
	
	/**
	 * @return singleton instance
	 */
	public static synchronized SessionManager getInstance() {
		// Synchronized, so two threads making the first call together still share one instance.
		if(instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
	
	/**
	 * This method performs the registration process calling the backend 
	 * @param context current context
	 * @param params key-values map
	 * @param listener object observing the registration result
	 */
	public void register(Context context, Map params, SessionListener listener) {
		LOG.d(TAG, "Calling register");
		Map httpConnectionParams = new HashMap();
		httpConnectionParams.put("HTTP_METHOD", HttpMethod.POST);
		// Missing UDID_PARAM, LAT_PARAM or LON_PARAM entries reach the body as the text null,
		// through escapeJson.
		String udid = (String)params.get("UDID_PARAM");
		String regLat = (String)params.get("LAT_PARAM");
		String regLon = (String)params.get("LON_PARAM");
		// The caller's own map is changed here; onResponse needs this context to look up localized
		// error strings.
		params.put("CONTEXT_PARAM", context);
		// The device fragment is spliced after a comma inside the same object, so buildDeviceJson
		// must return members without outer braces.
		String postData = "{\"Udid\":\""+escapeJson(udid)+"\",\"RegLat\":\""+escapeJson(regLat)+"\",\"RegLon\":\""+escapeJson(regLon)+"\","+buildDeviceJson(context)+"}";
		httpConnectionParams.put("HTTP_POST_DATA", postData);
		httpConnectionParams.put("CONTENT_TYPE_HEADER", "application/json");
		httpConnectionParams.put("ACCEPT_HEADER", "application/json");
		// The callbacks read these two keys back from their result map to find the caller's params
		// and listener.
		httpConnectionParams.put("AUTHENTICATION_MAP_PARAMS", params);
		httpConnectionParams.put("AUTHENTICATION_LISTENER_PARAM", listener);
		// The callbacks tell registration apart only by comparing the url with getRegistrationUrl().
		HttpConnectionTaskController.getInstance().sendRequest(AppSettings.getInstance().getRegistrationUrl(), httpConnectionParams, this, true);
	}
	
	@Override
	public void onError(String url, Exception e, Map result) {
		LOG.e(TAG, "Exception calling url: "+url);
		Map params = (Map)result.get("AUTHENTICATION_MAP_PARAMS");
		SessionListener authenticationListener = (SessionListener)result.get("AUTHENTICATION_LISTENER_PARAM");
		// A url matching neither configured URL produces no listener call.
		if(url.equals(AppSettings.getInstance().getRegistrationUrl())) {
			authenticationListener.onRegistrationError(e, params);
		} else if(url.equals(AppSettings.getInstance().getAuthenticationUrl())) {
			authenticationListener.onAuthenticationError(e, params);
		}
	}
	
	@Override
	public void onSuccess(String url, Map result) {
		// do nothing here, we manage data at the end of the download
	}
	
	@Override
	public void onResponse(String url, Map result, byte[] response, int statusCode) {
		LOG.d(TAG, "Received response from url: "+url);
		Map params = (Map)result.get("AUTHENTICATION_MAP_PARAMS");			
		// Decoded with the platform default charset.
		String responseString = new String(response);
		
		JSONObject json = null;
		try {
			// An unparseable body records only a generic message; onFinish turns
			// ERROR_MESSAGE_PARAM into an error callback.
			json = new JSONObject(responseString);
		} catch(JSONException e) {
			Context context = (Context)params.get("CONTEXT_PARAM");
			params.put("ERROR_MESSAGE_PARAM", context.getString(ResourceLookup.getResourceId(context, "authentication_generic_error", "string")));
		}
		
		if(json != null) {
			try {
				// A present, non-null ResponseStatus means failure, and its Message becomes the
				// error text even if the other fields are present.
				if(!json.isNull("ResponseStatus")) {
					JSONObject responseStatus = (JSONObject)json.get("ResponseStatus");
					params.put("ERROR_MESSAGE_PARAM", (String)responseStatus.get("Message"));
				} else {
					if(url.equals(AppSettings.getInstance().getRegistrationUrl())) {
						// These are stored under the same keys that authenticate() reads its
						// credentials from.
						String userName = (String)json.get("UserName");
						String password = (String)json.get("Password");
						params.put("USERNAME_PARAM", userName);
						params.put("PASSWORD_PARAM", password);
					}
					// A missing SessionId throws before this assignment, so the field keeps its
					// previous value and the error branch below runs.
					sessionId = (String)json.get("SessionId");
					params.put("SESSION_ID_PARAM", sessionId);
					// LandingUrl is optional: if it is absent or JSON null, LANDING_URL_PARAM is
					// left unset.
					if(!json.isNull("LandingUrl")) {
						String landingUrl = (String)json.get("LandingUrl");
						params.put("LANDING_URL_PARAM", landingUrl);
					}
				}
			} catch(JSONException e) {
				LOG.d(TAG, "Exception in json response: "+e.getMessage(), e);
				Context context = (Context)params.get("CONTEXT_PARAM");
				// Fields already written before the exception, such as USERNAME_PARAM, stay in
				// params next to this error. The localized pattern gets the exception message at
				// its {0} placeholder.
				params.put("ERROR_MESSAGE_PARAM", MessageFormat.format(context.getString(ResourceLookup.getResourceId(context, "authentication_error", "string")), e.getMessage()));
			}
		}
	}
	
	/**
	 * clears a previously opened session
	 */
	public void clearSession() {
		// Only the local copy is dropped; no request is sent.
		sessionId = null;
	}

	/**
	 * This method performs the authentication process calling the backend 
	 * @param context current context
	 * @param params key-values map
	 * @param listener object observing the authentication result
	 */
	public void authenticate(Context context, Map params, SessionListener listener) {
		LOG.d(TAG,"Calling authentication");
		Map httpConnectionParams = new HashMap();
		httpConnectionParams.put("HTTP_METHOD", HttpMethod.POST);
		// Expects USERNAME_PARAM, PASSWORD_PARAM, LAT_PARAM and LON_PARAM; any that are missing
		// are sent as the text null.
		String userName = (String)params.get("USERNAME_PARAM");
		String password = (String)params.get("PASSWORD_PARAM");
		String loginLat = (String)params.get("LAT_PARAM");
		String loginLon = (String)params.get("LON_PARAM");
		params.put("CONTEXT_PARAM", context);
		String postData = "{\"UserName\":\""+escapeJson(userName)+"\",\"Password\":\""+escapeJson(password)+"\",\"LoginLat\":\""+escapeJson(loginLat)+"\",\"LoginLon\":\""+escapeJson(loginLon)+"\","+buildDeviceJson(context)+"}";
		httpConnectionParams.put("HTTP_POST_DATA", postData);
		httpConnectionParams.put("CONTENT_TYPE_HEADER", "application/json");
		httpConnectionParams.put("ACCEPT_HEADER", "application/json");
		httpConnectionParams.put("AUTHENTICATION_MAP_PARAMS", params);
		httpConnectionParams.put("AUTHENTICATION_LISTENER_PARAM", listener);
		// getAuthenticationUrl() is what routes the callbacks to the authenticate methods.
		HttpConnectionTaskController.getInstance().sendRequest(AppSettings.getInstance().getAuthenticationUrl(), httpConnectionParams, this, true);
	}
	
	/**
	 * Escapes a value for use inside a JSON string literal
	 * @param value value to escape, null is written as "null"
	 * @return the escaped value without surrounding quotes
	 */
	private static String escapeJson(String value) {
		// JSONObject.quote escapes the value and wraps it in quotes, which are then cut off. For
		// example, ab"c becomes "ab\"c", then ab\"c.
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length()-1);
	}
	
	/**
	 * This method builds a json object containing device info
	 * @param context current context
	 * @return a string representing the device info
	 */
	private String buildDeviceJson(Context context) {
		// The returned fragment begins at the Device key and also holds the Application and Client
		// members. Values here are appended without escaping.
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String osName = "Android";
		String osVersion = android.os.Build.VERSION.RELEASE;
		String displayWidth = String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
		String displayHeight = String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
		double displaySize = ResourceLookup.getDisplaySize(context);
		// DecimalFormat uses the default locale, so the separator can be a comma; the replace
		// below forces a dot. For example, 5.5 under an Italian locale formats as 5,5 and is sent
		// as 5.5.
		DecimalFormat df = new DecimalFormat("#0.0");
		String displaySizeString = df.format(displaySize);
		displaySizeString = displaySizeString.replace(",", ".");
		String language = Locale.getDefault().getLanguage();
		// Each feature is added as a quoted entry followed by a comma, and the final comma is
		// trimmed below. Camera and NFC alone give "hasCamera","hasNfc", and no features give an
		// empty array.
		StringBuilder capabilitiesBuilder = new StringBuilder("");
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			capabilitiesBuilder.append(("\"hasCamera\","));
		}
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			capabilitiesBuilder.append(("\"hasGps\","));
		}
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			capabilitiesBuilder.append(("\"hasNfc\","));
		}
		String capabilities = capabilitiesBuilder.toString();
		if(capabilities.endsWith(",")) {
			capabilities = capabilities.substring(0, capabilities.length()-1);
		}
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = manager.getNetworkOperatorName();
		String applicationName = context.getString(ResourceLookup.getResourceId(context, "app_name", "string"));
		// If the package lookup fails, the version is sent as an empty string.
		String applicationVersion = "";
		try {
			applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch(android.content.pm.PackageManager.NameNotFoundException e) {
			LOG.d(TAG, "Exception retrieving appVersion: "+e.getMessage(), e);
		}
		StringBuilder builder = new StringBuilder("\"Device\":{\"Manufacturer\":\"");
		builder.append(manufacturer);
		builder.append("\"");
		builder.append(",\"Model\":\"");
		builder.append(model);
		builder.append("\"");
		builder.append(",\"OsName\":\"");
		builder.append(osName);
		builder.append("\"");
		builder.append(",\"OsVersion\":\"");
		builder.append(osVersion);
		builder.append("\"");
		builder.append(",\"DisplayWidth\":\"");
		builder.append(displayWidth);
		builder.append("\"");
		builder.append(",\"DisplayHeight\":\"");
		builder.append(displayHeight);
		builder.append("\"");
		builder.append(",\"DisplaySize\":\"");
		builder.append(displaySizeString);
		builder.append("\"");
		builder.append(",\"Language\":\"");
		builder.append(language);
		builder.append("\"");
		builder.append(",\"Capabilities\":[");
		builder.append(capabilities);
		builder.append("]");
		builder.append(",\"Carrier\":\"");
		builder.append(carrier);
		builder.append("\"}");
		builder.append(",\"Application\":{");
		builder.append("\"Name\":\"");
		builder.append(applicationName);
		builder.append("\"");
		builder.append(",\"Version\":\"");
		builder.append(applicationVersion);
		builder.append("\"}");
		builder.append(",\"Client\":{\"Version\":\"");
		// The client version is a fixed literal, not read from the package info.
		builder.append("3.6.3");
		builder.append("\"}");
		return builder.toString();
	}

	@Override
	public void onFinish(String url, Map result) {
		LOG.d(TAG, "Connection closed on url: "+url);
		Map params = (Map)result.get("AUTHENTICATION_MAP_PARAMS");
		SessionListener authenticationListener = (SessionListener)result.get("AUTHENTICATION_LISTENER_PARAM");
		if(url.equals(AppSettings.getInstance().getRegistrationUrl())) {
			if(params.containsKey("ERROR_MESSAGE_PARAM")) {
				authenticationListener.onRegistrationError(new ServiceException((String)params.get("ERROR_MESSAGE_PARAM")), params);
			} else {
				authenticationListener.onRegistrationSuccess(params);
			}
		} else if(url.equals(AppSettings.getInstance().getAuthenticationUrl())) {
			if(params.containsKey("ERROR_MESSAGE_PARAM")) {
				authenticationListener.onAuthenticationError(new ServiceException((String)params.get("ERROR_MESSAGE_PARAM")), params);
			} else {
				authenticationListener.onAuthenticationSuccess(params);
			}
		}
	}

	/**
	 * @return current session id
	 */
	public String getSessionId() {
		// Null until a response with a SessionId arrives, and again after clearSession.
		return sessionId;
	}
	
}
