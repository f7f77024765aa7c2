/*
 * Cordova plugin that persists string key-value pairs in a private SharedPreferences file. Values
 * longer than 100 characters go to a file under the app's files directory, and the preference then
 * holds "nextasyStorage:" plus that file's absolute path. getItem and getItems spot this marker
 * and read the file back through readValue. setItem and removeItem delete a key's old file, and
 * clear deletes the whole directory along with every preference. initialize must run before
 * execute, because it sets preferences and storageDir.
 */
package com.velsator.nextasy.plugins;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.velsator.nextasy.http.FileUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Plugin for persisting key-value pairs.
 */
public class NextasyStorage extends CordovaPlugin {

	public static String logTag = "NextasyStorage";

	private SharedPreferences preferences = null;
	private File storageDir = null;
	/**
	 * Static, so all instances in the process share one counter; it restarts with each process, so
	 * names also rely on the millisecond to stay apart.
	 */
	private static final AtomicInteger fileCount = new AtomicInteger();

	// ********************
	// Overridden methods *
	// ********************

	@Override
	public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		if (action.equals("setItem")) {
			String key = inputs.getString(0);
			String value = inputs.getString(1);

			LOG.d(logTag, "Set item key=" + key + " - value=" + value);

			// The old file is deleted before the new value is written, so replacing a long value
			// does not leave its file behind.
			if (preferences.contains(key)) {
				String oldValue = preferences.getString(key, "");

				if (oldValue.startsWith("nextasyStorage:")) {
					LOG.d(logTag, "Previous value found saved in file for this key. Delete the file");

					// Takes everything after the first colon, e.g.
					// "nextasyStorage:/files/nextasy/storage/5-1.txt" gives
					// "/files/nextasy/storage/5-1.txt".
					String filename = oldValue.substring(oldValue.indexOf(":") + 1);
					File file = new File(filename);

					if (file.exists()) {
						file.delete();
					}
				}
			}

			// Long values are stored in a file, the preference keeps its path
			if (value.length() > 100) {
				// The directory is created on the first long value.
				if (!storageDir.exists()) {
					storageDir.mkdirs();
				}

				// The millisecond and a count of this run's files keep two values written in the same
				// millisecond apart.
				String filename = System.currentTimeMillis() + "-" + fileCount.incrementAndGet() + ".txt";
				File file = new File(storageDir, filename);

				BufferedWriter writer = null;

				try {
					file.createNewFile();

					writer = new BufferedWriter(new FileWriter(file));

					writer.write(value);
					// readValue strips this trailing separator again on read.
					writer.newLine();
					writer.flush();

					// The preference is only updated after the file write succeeds; on an
					// exception it is left unchanged and the error goes to JavaScript.
					preferences.edit().putString(key, "nextasyStorage:" + file.getAbsolutePath()).commit();
				} catch (Exception ex) {
					LOG.d(logTag, "Exception writing value to file: " + ex.getMessage(), ex);
					callbackContext.error("Exception writing value to file: " + ex.getMessage());
				} finally {
					try {
						writer.close();
					} catch (Exception e) {
						// Do nothing
					}
				}
			} else {
				preferences.edit().putString(key, value).commit();
			}

			// True even after an error, since the error was already sent through the callback.
			result = true;
		} else if (action.equals("getItem")) {
			String key = inputs.getString(0);

			LOG.d(logTag, "Get item key=" + key);

			String value = preferences.getString(key, null);

			if (value != null && value.startsWith("nextasyStorage:")) {
				String filename = value.substring(value.indexOf(":") + 1);
				BufferedReader reader = null;

				try {
					reader = new BufferedReader(new FileReader(new File(filename)));

					value = readValue(reader);
				} catch (Exception ex) {
					LOG.d(logTag, "Exception reading value from file: " + ex.getMessage(), ex);
					// An unreadable file gives null, the same as a missing key.
					value = null;
				} finally {
					try {
						reader.close();
					} catch (Exception e) {
						// Do nothing
					}
				}
			}

			callbackContext.success(value);

			result = true;
		} else if (action.equals("getItems")) {
			JSONObject items = new JSONObject();
			// Keys are matched by prefix, so an empty prefix returns every key.
			String keystart = inputs.getString(0);

			LOG.d(logTag, "Get items keystart=" + keystart);

			Map<String, ?> allItems = preferences.getAll();
			String value;

			if (allItems != null) {
				for (String key : allItems.keySet()) {
					if (key.startsWith(keystart)) {
						value = preferences.getString(key, null);

						if (value != null && value.startsWith("nextasyStorage:")) {
							String filename = value.substring(value.indexOf(":") + 1);
							BufferedReader reader = null;

							try {
								reader = new BufferedReader(new FileReader(new File(filename)));

								value = readValue(reader);
							} catch (Exception ex) {
								LOG.d(logTag, "Exception reading value from file: " + ex.getMessage(), ex);
								value = null;
							} finally {
								try {
									reader.close();
								} catch (Exception e) {
									// Do nothing
								}
							}
						}

						// org.json removes the key when the value is null, so entries whose file
						// could not be read are absent from the result.
						items.put(key, value);
					}
				}
			}

			callbackContext.success(items);

			result = true;
		} else if (action.equals("removeItem")) {
			String key = inputs.getString(0);

			LOG.d(logTag, "Remove item key=" + key);

			// Read before the key is removed, so the file path is still known.
			String filename = preferences.getString(key, null);

			if (filename != null && filename.startsWith("nextasyStorage:")) {
				filename = filename.substring(filename.indexOf(":") + 1);

				File file = new File(filename);

				if (file.exists()) {
					file.delete();
				}
			}

			preferences.edit().remove(key).commit();

			result = true;
		} else if (action.equals("clear")) {
			if (storageDir.exists()) {
				FileUtils.deleteRecursively(storageDir);
			}

			// Removes every key in this preferences file, whether its value is short or
			// file-backed.
			preferences.edit().clear().commit();

			result = true;
		}

		return result;

	}

	/** The whole value that setItem wrote to a file, without the line separator written after it. */
	private static String readValue(BufferedReader reader) throws IOException {
		// Reads 1024 characters at a time until end of stream, then drops the separator length,
		// e.g. a 101-character value written with a "\n" separator reads as 102 characters and is
		// trimmed back to 101. An empty file gives a negative end index and throws, which callers
		// turn into null.
		StringBuilder value = new StringBuilder();
		char[] buffer = new char[1024];
		for (int count; (count = reader.read(buffer)) != -1;) {
			value.append(buffer, 0, count);
		}
		return value.substring(0, value.length() - System.lineSeparator().length());
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		preferences = cordova.getActivity().getSharedPreferences("VelsatorStoragePreferences", 0);
		storageDir = new File(cordova.getActivity().getFilesDir(), "nextasy/storage");
	}
}
