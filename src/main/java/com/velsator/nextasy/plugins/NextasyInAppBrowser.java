/*
 * Handles the page's "open" and "close" actions. open keeps the callback context, reads the
 * doubletap option and builds a WebView inside a full-screen dialog. Touches on the WebView go
 * through a GestureDetector backed by InAppBrowserGestureListener, while InAppBrowserClient flips
 * doubleTapSuspended around each load. Whatever dismisses the dialog, whether close,
 * handleDoubleTap or any other dismissal, onDismiss resets the state and answers the kept
 * callback.
 */
package com.velsator.nextasy.plugins;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsator.nextasy.activity.NextasyConfig;

/**
 * Shows a page in a dialog of its own; a double tap closes it, unless the page disabled it
 * (doubletap=no) or a page is loading. Closing answers the page's "open" call with an "exit" event.
 */
public class NextasyInAppBrowser extends NextasyCordovaPlugin implements View.OnTouchListener,
		DialogInterface.OnDismissListener {

	public static String logTag = "NextasyInAppBrowser";

	/**
	 * Set again on each open, so a doubletap=no from an earlier open does not carry over.
	 */
	boolean doubleTapDisabled = false;
	boolean doubleTapSuspended = false;

	private Dialog dialog = null;
	private GestureDetector gestureDetector = null;
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("open")) {
			String url = args.getString(0);
			// A null second argument is passed as the text "null". The null check below treats a
			// null options map as double tap allowed.
			HashMap options = parseOptions(args.isNull(1) ? "null" : args.getString(1));
			LOG.d(logTag, "Open in-app browser: " + url);
			// The newest caller's context replaces the old one, and onDismiss answers whichever
			// context is stored when the dialog closes.
			this.callbackContext = callbackContext;
			doubleTapDisabled = (options != null) && "no".equals(options.get("doubletap"));
			showBrowser(url);
		} else if (action.equals("close")) {
			close();
		} else {
			return false;
		}
		return true;
	}

	private void showBrowser(String url) {
		WebView browser = new WebView(cordova.getActivity());
		// Only a Boolean true turns DOM storage on; an absent setting leaves it off.
		Boolean storageEnabled = (Boolean) NextasyConfig.getSettings().get("InAppBrowserStorageEnabled");
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDomStorageEnabled(storageEnabled != null && storageEnabled);
		browser.setWebViewClient(new InAppBrowserClient(this));
		gestureDetector = new GestureDetector(cordova.getActivity(), new InAppBrowserGestureListener(this));
		browser.setOnTouchListener(this);
		browser.loadUrl(url);

		// Theme_NoTitleBar gives a dialog without a title bar that fills the screen.
		dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
		dialog.setContentView(browser);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	/**
	 * Only dismisses the dialog; the page is answered from onDismiss. When no dialog is open,
	 * close does nothing and sends no answer.
	 */
	private void close() {
		if (dialog != null) {
			LOG.d(logTag, "Close in-app browser");
			dialog.dismiss();
		}
	}

	void handleDoubleTap() {
		close();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// showBrowser creates gestureDetector before it attaches this touch listener, so it is set
		// whenever touches arrive.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onDismiss(DialogInterface dismissed) {
		// Clearing dialog turns a later close into a no-op. Resetting doubleTapSuspended drops a
		// flag left by a load that the dismissal interrupted.
		dialog = null;
		doubleTapSuspended = false;
		try {
			JSONObject event = new JSONObject();
			event.put("type", "exit");
			callbackContext.success(event);
		} catch (JSONException ex) {
			LOG.d(logTag, "Exception answering exit: " + ex.getMessage(), ex);
		}
	}
}
