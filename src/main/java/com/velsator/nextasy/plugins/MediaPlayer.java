/*
 * Cordova plugin that plays a video by handing its URL to whichever external app handles
 * ACTION_VIEW for the resolved MIME type. It reports success once that app returns. execute stores
 * the callback context and starts the activity through cordova with request code 102, which routes
 * the result to this plugin's onActivityResult. That method then answers the stored callback.
 */
package com.velsator.nextasy.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.velsator.nextasy.http.ResourceLookup;

import java.text.MessageFormat;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaPlayer extends NextasyCordovaPlugin {

	public static String MEDIA_PLAYER_TAG = "MediaPlayer";
	/**
	 * Overwritten on every execute, so onActivityResult answers only the most recent call.
	 */
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		if (action.equals("playVideo")) {
			LOG.d(MediaPlayer.MEDIA_PLAYER_TAG, "Play video");
			if (args.isNull(0)) {
				LOG.e(MediaPlayer.MEDIA_PLAYER_TAG, "Url parameter is mandatory");
				callbackContext.error(MessageFormat.format(
						cordova.getActivity().getString(
								ResourceLookup.getResourceId(cordova.getActivity(), "mandatory_parameter_message", "string")),
								new Object[] { "url" }));
			} else {
				String url = args.getString(0);
				if (!url.contains("://")) {
					url = "file://" + url;
				}
				HashMap options = parseOptions(args.getString(1));
				String mimeType = null;
				if ((options != null) && (options.containsKey("mimetype"))) {
					mimeType = (String) options.get("mimetype");
				}
				// Without a mimetype option, the type comes from the URL extension after spaces
				// are removed, e.g. movie.mp4 gives video/mp4. An unknown extension leaves null,
				// and the intent then carries no type.
				if (mimeType == null) {
					String extension = MimeTypeMap.getFileExtensionFromUrl(url.replace(" ", ""));
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					cordova.startActivityForResult(this, intent, 102);
				} catch (ActivityNotFoundException ex) {
					LOG.d(MediaPlayer.MEDIA_PLAYER_TAG, "Exception starting external app activity: " + ex.getMessage(), ex);

					callbackContext.error(cordova.getActivity().getString(ResourceLookup.getResourceId(cordova.getActivity(), "mediaplayer_activity_start_exception", "string")));
				}
			}
		} else {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION, "");
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result code counts as success, including the user backing out. Only request 102 is
		// answered.
		if (requestCode == 102) {
			LOG.d(MediaPlayer.MEDIA_PLAYER_TAG, "Media player closed");
			callbackContext.success();
		}
	}
}
