/*
 * Runs a download off the main thread and reports the outcome on it. doInBackground passes the
 * task's arguments to download, which fetches the URL through FileUtils and writes the bytes under
 * the app's folder on external storage. onPostExecute passes the resulting file, or null, to
 * finishDownload on the main thread. download stores url, mimeType and the callback context in
 * fields that finishDownload reads later, so it must run first. Every failure ends in the
 * localized "file_download_error" message with the URL filled in.
 */
package com.velsator.nextasy.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

import com.velsator.nextasy.http.FileUtils;
import com.velsator.nextasy.http.HttpResult;
import com.velsator.nextasy.http.ResourceLookup;

/**
 * Downloads a file in the background into the downloads folder, then opens it in an external viewer
 * and answers the page with its path.
 */
class DownloadTask extends AsyncTask {
	/**
	 * Supplies cordova, whose activity gives the package name, starts the viewer and resolves
	 * string resources.
	 */
	final NextasyFile plugin;
	private String url = null;
	private String mimeType = null;
	private CallbackContext callbackContext = null;

	DownloadTask(NextasyFile plugin) {
		this.plugin = plugin;
	}

	/**
	 * Downloads url (args: url, mimetype, filename, callback context); null when it fails.
	 */
	protected File download(Object... args) {
		// The argument order is fixed: url, mime type, file name, callback context. The fields are
		// set before the fetch so that finishDownload can still name the url when download returns
		// null.
		url = (String) args[0];
		mimeType = (String) args[1];
		String filename = (String) args[2];
		callbackContext = (CallbackContext) args[3];

		HttpResult res = FileUtils.downloadResource(url);
		// A failed fetch is logged with its status code and gives null, which finishDownload turns
		// into the error answer.
		if (!res.isSuccess()) {
			LOG.e(NextasyFile.NEXTASY_FILE_TAG, "Error downloading " + url + ": " + res.getStatusCode());
			return null;
		}

		// For package name p the file lands at <external
		// storage>/Android/data/p/nextasy/downloads/<filename>.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
				+ plugin.cordova.getActivity().getPackageName() + "/nextasy/downloads");
		File file = new File(dir, filename);
		FileOutputStream output = null;
		try {
			// The result of mkdirs is not checked; if the folder is missing, opening the stream
			// throws and the catch returns null.
			dir.mkdirs();
			output = new FileOutputStream(file);
			output.write(res.getData());
			return file;
		} catch (Exception ex) {
			LOG.d(NextasyFile.NEXTASY_FILE_TAG, "Exception writing " + file + ": " + ex.getMessage(), ex);
			return null;
		} finally {
			// output is still null when opening the stream failed, so only an opened stream is
			// closed; an error on close is ignored because the result is already decided.
			if (output != null) {
				try {
					output.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Opens the file in a viewer and answers its path, or answers the error.
	 */
	protected void finishDownload(File file) {
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			try {
				// Success is answered only after a viewer has started. If no app handles the mime
				// type, ActivityNotFoundException falls through to the error answer, although the
				// file stays on disk.
				plugin.cordova.getActivity().startActivity(intent);
				callbackContext.success(file.getAbsolutePath());
				return;
			} catch (ActivityNotFoundException ex) {
				LOG.d(NextasyFile.NEXTASY_FILE_TAG, "Exception starting external app activity: " + ex.getMessage(), ex);
			}
		}
		// Reached for a null file or when no viewer starts; the resource string is a MessageFormat
		// pattern whose {0} receives the url.
		callbackContext.error(MessageFormat.format(plugin.cordova.getActivity().getString(ResourceLookup
				.getResourceId(plugin.cordova.getActivity(), "file_download_error", "string")), url));
	}

	@Override
	protected Object doInBackground(Object... args) {
		return download(args);
	}

	@Override
	protected void onPostExecute(Object file) {
		finishDownload((File) file);
	}
}
