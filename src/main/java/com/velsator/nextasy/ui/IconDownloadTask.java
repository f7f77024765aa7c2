/*
 * Downloads map icons on a background thread, caching each decoded bitmap in the activity's plugin
 * icon cache under its resource string, then sets up the map. A non-cancelable progress dialog is
 * shown before the work starts and dismissed afterwards. A failed download, a non-200 status,
 * empty data or an undecodable image is logged or skipped, and setUpMap runs whatever the outcome.
 */
package com.velsator.nextasy.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import org.apache.cordova.LOG;
import org.apache.http.HttpStatus;

import com.velsator.nextasy.http.FileUtils;
import com.velsator.nextasy.http.HttpResult;

class IconDownloadTask extends AsyncTask {
	final MapActivity activity;
	private ProgressDialog progressDialog = null;

	IconDownloadTask(MapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Download resource(s) as a background process
	 */
	protected String downloadIcons(String... resources) {
		for (int i = 0; i < resources.length; i++) {
			String resource = resources[i];

			HttpResult res = FileUtils.downloadResource(resource);
			byte[] data = null;
			if (res != null) {
				data = res.getData();
			}

			// data is non-null only when res is, so reading the status code here is guarded.
			if (data != null && data.length != 0
					&& res.getStatusCode() == HttpStatus.SC_OK) {
				Bitmap bitmap = null;
				try {
					// decodeByteArray returns null for bytes it cannot decode, which the check
					// below skips.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Exception ex) {
					LOG.d(MapActivity.logTag,
							"Exception creating Bitmap from byte array: "
									+ ex.getMessage(), ex);
				}

				if (bitmap != null) {
					activity.mapPlugin.iconCache.put(resource, bitmap);
				}
			} else {
				LOG.e(MapActivity.logTag, "Error downloading icon " + resource);
			}
		}

		return null;
	}

	protected void finishLoading(String id) {
		super.onPostExecute(id);

		// Dismiss progress dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// Setup the google map
		activity.setUpMap();
	}

	@Override
	protected Object doInBackground(Object... args) {
		return downloadIcons((String[]) args);
	}

	@Override
	protected void onPostExecute(Object ret) {
		finishLoading((String) ret);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Display progress dialog
		progressDialog = ProgressDialog
				.show(activity,
						"",
						activity.getString(com.velsator.nextasy.http.ResourceLookup.getResourceId(activity,
								"loading_mapactivity_progress_message", "string")),
						true, false);
	}
}
