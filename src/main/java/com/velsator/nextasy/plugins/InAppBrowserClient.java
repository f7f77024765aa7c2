/*
 * Tracks page loads for NextasyInAppBrowser by setting its package-visible doubleTapSuspended flag
 * when a load starts and clearing it when the load finishes; the browser's onDismiss also clears
 * the flag.
 */
package com.velsator.nextasy.plugins;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Suspends the in-app browser's double tap while a page is loading.
 */
class InAppBrowserClient extends WebViewClient {

	final NextasyInAppBrowser browser;

	InAppBrowserClient(NextasyInAppBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		this.browser.doubleTapSuspended = true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		this.browser.doubleTapSuspended = false;
	}
}
