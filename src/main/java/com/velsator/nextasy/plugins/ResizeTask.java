package com.velsator.nextasy.plugins;

import java.text.MessageFormat;

import com.velsator.nextasy.http.ResourceLookup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

class ResizeTask implements Runnable {

	final ImageEditor editor;
	private final String path;
	private final int width;
	private final int height;
	private final CallbackContext callbackContext;

	ResizeTask(ImageEditor editor, String path, int width, int height, CallbackContext callbackContext) {
		this.editor = editor;
		this.path = path;
		this.width = width;
		this.height = height;
		this.callbackContext = callbackContext;
	}

	@Override
	public void run() {
		try {
			LOG.c(ImageEditor.logTag, "Resize image");

			String path = editor.compressImage(this.path, width, height);

			this.callbackContext.a(path);
		} catch (Exception ex) {
			LOG.b(ImageEditor.logTag, "Exception resizing image: " + ex.getMessage(), ex);
			this.callbackContext.b(MessageFormat.format(editor.cordova.i().getString(ResourceLookup
					.getResourceId(editor.cordova.i(), "image_resize_error", "string")), this.path));
		}
	}
}
