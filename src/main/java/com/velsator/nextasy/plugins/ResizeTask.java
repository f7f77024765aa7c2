/*
 * Runnable that shrinks an image through ImageEditor.compressImage within the given long-side and
 * short-side limits, then sends the new path to JavaScript. Any exception becomes a localized
 * "image_resize_error" message with the input path filled in.
 */
package com.velsator.nextasy.plugins;

import java.text.MessageFormat;

import com.velsator.nextasy.http.ResourceLookup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

class ResizeTask implements Runnable {

	final ImageEditor editor;
	private final String path;
	private final int maxLongSide;
	private final int maxSmallSide;
	private final CallbackContext callbackContext;

	ResizeTask(ImageEditor editor, String path, int maxLongSide, int maxSmallSide, CallbackContext callbackContext) {
		this.editor = editor;
		this.path = path;
		this.maxLongSide = maxLongSide;
		this.maxSmallSide = maxSmallSide;
		this.callbackContext = callbackContext;
	}

	@Override
	public void run() {
		try {
			LOG.i(ImageEditor.logTag, "Resize image");

			// The local path shadows the field, so the error message still uses the input path.
			String path = editor.compressImage(this.path, maxLongSide, maxSmallSide);

			this.callbackContext.success(path);
		} catch (Exception ex) {
			LOG.d(ImageEditor.logTag, "Exception resizing image: " + ex.getMessage(), ex);
			// MessageFormat replaces the {0} placeholder in the string resource with the input
			// path.
			this.callbackContext.error(MessageFormat.format(editor.cordova.getActivity().getString(ResourceLookup
					.getResourceId(editor.cordova.getActivity(), "image_resize_error", "string")), this.path));
		}
	}
}
