/*
 * Cordova plugin for maps. After two map permission checks it does one of three things: it opens
 * MapActivity with the annotations and display options passed as intent extras, it finishes a map
 * activity already held in a field, or it builds a Google Maps URL for directions and hands that
 * URL to an external viewer. Each execute call stores its callback context in a field.
 * sendPoiCallback later uses that stored context to send a point-of-interest URL back as the
 * success result of the most recent call. The options text is split by the inherited parseOptions.
 */
package com.velsator.nextasy.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velsator.nextasy.http.ResourceLookup;
import com.velsator.nextasy.ui.MapActivity;

import java.text.MessageFormat;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends NextasyCordovaPlugin {

	public static String MAP_TAG = "Map";
	/**
	 * Replaced on every execute call, so sendPoiCallback answers whichever call came last. It is
	 * null until execute has run once.
	 */
	protected CallbackContext callbackContext;
	public MapActivity mapActivity = null;
	public HashMap iconCache;

	public Map() {
		iconCache = new HashMap();
	}

	/**
	 * Wraps the URL in a JSON object of type poi. String.valueOf turns a null url into the text
	 * null rather than a JSON null. Any exception here, such as a null callbackContext before
	 * execute has run, is only logged.
	 */
	public void sendPoiCallback(String url) {
		try {
			JSONObject response = new JSONObject();
			response.put("type", "poi");
			response.put("url", String.valueOf(url));
			callbackContext.success(response);
		} catch (Exception ex) {
			LOG.d(Map.MAP_TAG, "Exception calling callback success: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stored before the permission check, so a refused call also becomes the target of a later
		// sendPoiCallback.
		this.callbackContext = callbackContext;
		// Both checks must return PERMISSION_GRANTED. If either fails, every action is refused,
		// close included.
		int readGservicesPermission = cordova.getActivity().checkCallingOrSelfPermission("com.google.android.providers.gsf.permission.READ_GSERVICES");
		int mapsReceivePermission = cordova.getActivity().checkCallingOrSelfPermission(cordova.getActivity().getPackageName() + ".permission.MAPS_RECEIVE");
		if ((readGservicesPermission != PackageManager.PERMISSION_GRANTED) || (mapsReceivePermission != PackageManager.PERMISSION_GRANTED)) {
			LOG.e(Map.MAP_TAG, "Permissions not granted for maps");
			callbackContext.error(cordova.getActivity().getString(
					ResourceLookup.getResourceId(cordova.getActivity(), "mapactivity_start_exception", "string")));
		} else if (action.equals("open")) {
			LOG.d(Map.MAP_TAG, "Open Map");
			if (args.isNull(0)) {
				LOG.e(Map.MAP_TAG, "Annotations parameter is mandatory");
				callbackContext.error(MessageFormat.format(
						cordova.getActivity().getString(
								ResourceLookup.getResourceId(cordova.getActivity(), "mandatory_parameter_message", "string")),
								new Object[] { "annotations" }));
			} else {
				String annotations = args.getString(0);
				// parseOptions returns null when the second argument is the text null, hence the
				// null test below. Boolean.parseBoolean ignores case, so True gives true, while
				// yes or a missing key gives false.
				HashMap map = parseOptions(args.getString(1));
				boolean userLocationVisible = false;
				if ((map != null) && (map.containsKey("userLocationVisible"))) {
					userLocationVisible = Boolean.parseBoolean((String) map.get("userLocationVisible"));
				}
				// Title and default icon are optional. A missing value is put into the intent as a
				// null extra.
				String title = args.isNull(2) ? null : args.getString(2);
				String defaultIcon = args.isNull(3) ? null : args.getString(3);

				Intent mapIntent = new Intent(cordova.getActivity(), MapActivity.class);
				mapIntent.putExtra("ANNOTATIONS_EXTRA", annotations);
				mapIntent.putExtra("USER_LOCATION_VISIBLE_EXTRA", userLocationVisible);
				mapIntent.putExtra("TITLE_EXTRA", title);
				mapIntent.putExtra("DEFAULT_ICON_EXTRA", defaultIcon);
				try {
					// No success is sent on a successful start, so the stored callbackContext
					// stays unanswered until sendPoiCallback or an error uses it.
					cordova.getActivity().startActivityForResult(mapIntent, 101);
				} catch (Exception ex) {
					LOG.d(Map.MAP_TAG, "Exception starting MapActivity: " + ex.getMessage(), ex);
					callbackContext.error(cordova.getActivity().getString(ResourceLookup.getResourceId(cordova.getActivity(),
							"mapactivity_start_exception", "string")));
				}
			}
		} else {
			if (action.equals("close")) {
				// Nothing is sent to the callback for close, whether or not a map activity is
				// held.
				if (mapActivity != null) {
					LOG.d(Map.MAP_TAG, "Close Map");
					mapActivity.finish();
				}
			} else if (action.equals("getDirectionsTo")) {
				LOG.d(Map.MAP_TAG, "Get Directions. Open external app");
				String destinationCoords = args.getString(0);
				String encodedLabel = "";
				try {
					// A missing label gives null, which drops the label@ prefix in the URL built
					// below.
					encodedLabel = args.isNull(1) ? null : java.net.URLEncoder.encode(args
							.getString(1), "UTF-8");
				} catch (Exception ex) {
					LOG.d(Map.MAP_TAG, "Exception encoding label: " + ex.getMessage(), ex);
				}
				String originCoords = args.isNull(2) ? null : args.getString(2);
				// Destination must split into exactly two comma parts, e.g. 40.4,-3.7. Values like
				// 40.4 or 1,2,3 fall to the mandatory-parameter error. The parts are not checked
				// as numbers.
				if ((destinationCoords != null) && (destinationCoords.split(",").length == 2)) {
					String[] coords = destinationCoords.split(",");
					String lat = coords[0];
					String lng = coords[1];

					String originLat = null;
					String originLng = null;
					if ((originCoords != null) && (originCoords.split(",").length == 2)) {
						String[] originCoordsArray = originCoords.split(",");
						originLat = originCoordsArray[0];
						originLng = originCoordsArray[1];
					}
					StringBuilder uriStr = new StringBuilder();
					uriStr.append("http://maps.google.com/maps?");
					if ((originLat != null) && (originLng != null)) {
						uriStr.append("daddr=");
						if (encodedLabel != null) {
							uriStr.append(encodedLabel);
							uriStr.append("@");
						}
						uriStr.append(lat);
						uriStr.append(",");
						uriStr.append(lng);
						uriStr.append("&saddr=");
						uriStr.append(originLat);
						uriStr.append(",");
						uriStr.append(originLng);
					} else {
						String labelPrefix = (encodedLabel != null) ? encodedLabel + "@" : "";
						uriStr.append("ll=").append(labelPrefix).append(lat).append(",").append(lng).append("&q=").append(labelPrefix).append(lat).append(",").append(lng);
					}
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr
							.toString()));
					try {
						// Fire-and-forget: no result is awaited, and success is not sent.
						cordova.getActivity().startActivity(mapIntent);
					} catch (Exception ex) {
						LOG.d(Map.MAP_TAG, "Exception starting external Maps App: " + ex.getMessage(), ex);
						callbackContext.error(cordova.getActivity().getString(
								ResourceLookup.getResourceId(cordova.getActivity(), "directions_activity_start_exception",
										"string")));
					}
				} else {
					LOG.e(Map.MAP_TAG, "destinationCoords parameter is mandatory");
					callbackContext.error(MessageFormat.format(
							cordova.getActivity().getString(
									ResourceLookup.getResourceId(cordova.getActivity(), "mandatory_parameter_message", "string")),
									new Object[] { "destinationCoords" }));
				}
			} else {
				// Unknown actions get INVALID_ACTION with keepCallback set. execute still returns
				// true, so Cordova adds no invalid-action error of its own.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION, "");
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
		}
		return true;
	}
}
