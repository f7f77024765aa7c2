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
			Orientation orientation = Orientation.valueOf(orientationName);

			LOG.c(ImageEditor.logTag, "Set image orientation: " + orientationName);

			String path = editor.fixOrientation(this.path, orientation);

			this.callbackContext.a(path);
		} catch (Exception ex) {
			LOG.b(ImageEditor.logTag, "Exception rotating image: " + ex.getMessage(), ex);
			this.callbackContext.b(MessageFormat.format(editor.cordova.i().getString(ResourceLookup
					.getResourceId(editor.cordova.i(), "image_rotate_error", "string")), this.path));
		}
	}
}
