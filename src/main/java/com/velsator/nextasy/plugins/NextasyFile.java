/*
 * Cordova plugin that checks a download request and passes it to DownloadTask. It needs a URL and
 * an options text. From the mimetype and filename options it derives whichever one is missing: a
 * filename from the current time in milliseconds plus the extension, or a MIME type from the
 * extension. It then runs the task with the callback context.
 */
package com.velsator.nextasy.plugins;

import android.webkit.MimeTypeMap;

import com.velsator.nextasy.http.ResourceLookup;

import java.text.MessageFormat;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class NextasyFile extends NextasyCordovaPlugin {

	public static String NEXTASY_FILE_TAG = "NextasyFile";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if (action.equals("download")) {
			if (args.isNull(0)) {
				LOG.e(NextasyFile.NEXTASY_FILE_TAG, "Url parameter is mandatory");
				callbackContext.error(MessageFormat.format(
						cordova.getActivity().getString(
								ResourceLookup.getResourceId(cordova.getActivity(), "mandatory_parameter_message", "string")),
								new Object[] { "url" }));
			} else if (args.isNull(1)) {
				LOG.e(NextasyFile.NEXTASY_FILE_TAG, "Options parameter is mandatory");
				callbackContext.error(MessageFormat.format(
						cordova.getActivity().getString(
								ResourceLookup.getResourceId(cordova.getActivity(), "mandatory_parameter_message", "string")),
								new Object[] { "options" }));
			} else {
				String url = args.getString(0);
				LOG.d(NextasyFile.NEXTASY_FILE_TAG, "Download resource: " + url);
				HashMap options = parseOptions(args.getString(1));
				String mimeType = null;
				String filename = null;
				if (options != null) {
					mimeType = (String) options.get("mimetype");
					filename = (String) options.get("filename");
				}
				LOG.d(NextasyFile.NEXTASY_FILE_TAG, "Mimetype: " + mimeType);
				LOG.d(NextasyFile.NEXTASY_FILE_TAG, "Filename: " + filename);
				// At least one of the two options is required, since each is derived from the
				// other.
				if ((mimeType == null) && (filename == null)) {
					LOG.e(NextasyFile.NEXTASY_FILE_TAG, "Must use mimetype and/or filename parameter");
					callbackContext.error(MessageFormat.format(
							cordova.getActivity().getString(
									ResourceLookup.getResourceId(cordova.getActivity(), "alternative_parameter_message", "string")),
									new Object[] { "mimetype / filename" }));
				} else {
					String fileExtension = null;
					String timestamp = null;
					// The filename takes priority: report.pdf gives pdf even when mimetype names
					// another type. Only without a filename does a mimetype like image/png supply
					// png.
					if (filename != null) {
						fileExtension = MimeTypeMap.getFileExtensionFromUrl(filename
								.replace(" ", ""));
					} else if (mimeType != null) {
						fileExtension = MimeTypeMap.getSingleton()
								.getExtensionFromMimeType(mimeType);
					}
					// An extension that cannot be found, e.g. a filename without a dot, ends the
					// request with an error naming both inputs.
					if ((fileExtension == null) || (fileExtension.equals(""))) {
						LOG.e(NextasyFile.NEXTASY_FILE_TAG, "File extension not found for filename " + filename + " and/or mimetype " + mimeType);
						callbackContext.error(MessageFormat.format(
								cordova.getActivity().getString(
										ResourceLookup.getResourceId(cordova.getActivity(), "file_extension_not_found", "string")),
										new Object[] { filename, mimeType }));
					} else {
						if (filename == null) {
							// The generated name has the form millis.extension, e.g.
							// 1234567890123.png.
							timestamp = String.valueOf(System.currentTimeMillis());
							filename = timestamp + "." + fileExtension;
						}
						if (mimeType == null) {
							mimeType = MimeTypeMap.getSingleton()
									.getMimeTypeFromExtension(fileExtension);
							LOG.d(NextasyFile.NEXTASY_FILE_TAG, "Mimetype from extension: " + mimeType);
						}
						// DownloadTask receives the callbackContext, so the final success or error
						// for this call is sent from there.
						new DownloadTask(this).execute(url, mimeType, filename, callbackContext);
					}
				}
			}
			// Any download call returns true, even when it was refused above. Other actions return
			// false so that Cordova reports them as invalid.
			result = true;
		}
		return result;
	}
}
