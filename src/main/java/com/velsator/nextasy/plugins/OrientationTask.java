/*
 * Runnable that applies a named Orientation to an image through ImageEditor.fixOrientation and
 * sends the resulting path to JavaScript. Any exception, including an unknown orientation name,
 * becomes a localized "image_rotate_error" message with the input path filled in.
 */
package com.velsator.nextasy.plugins;

import java.text.MessageFormat;

import com.velsator.nextasy.http.ResourceLookup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

class OrientationTask implements Runnable {

	final ImageEditor editor;
	private final String orientationName;
	private final String path;
	private final CallbackContext callbackContext;

	OrientationTask(ImageEditor editor, String orientationName, String path, CallbackContext callbackContext) {
		this.editor = editor;
		this.orientationName = orientationName;
		this.path = path;
		this.callbackContext = callbackContext;
	}

	@Override
	public void run() {
		try {
			// valueOf is case-sensitive and throws for a name that matches no constant, which
			// lands in the catch below.
			Orientation orientation = Orientation.valueOf(orientationName);

			LOG.i(ImageEditor.logTag, "Set image orientation: " + orientationName);

			// The local path shadows the field, so the error message still uses the input path.
			String path = editor.fixOrientation(this.path, orientation);

			this.callbackContext.success(path);
		} catch (Exception ex) {
			LOG.d(ImageEditor.logTag, "Exception rotating image: " + ex.getMessage(), ex);
			// MessageFormat replaces the {0} placeholder in the string resource with the input
			// path.
			this.callbackContext.error(MessageFormat.format(editor.cordova.getActivity().getString(ResourceLookup
					.getResourceId(editor.cordova.getActivity(), "image_rotate_error", "string")), this.path));
		}
	}
}
