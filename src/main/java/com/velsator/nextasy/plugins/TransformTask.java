/*
 * Resizes an image for the page on a worker. run turns the orientation name into an Orientation
 * constant and asks the editor's compressImageForOrientation to fit the image at path within
 * maxLongSide and maxSmallSide. It then answers the callback with the path that comes back. Any
 * exception, including an unknown orientation name, answers instead with the localized
 * "image_transform_error" message, with the input path filled in.
 */
package com.velsator.nextasy.plugins;

import java.text.MessageFormat;

import com.velsator.nextasy.http.ResourceLookup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

class TransformTask implements Runnable {

	final ImageEditor editor;
	private final String orientationName;
	private final String path;
	private final int maxLongSide;
	private final int maxSmallSide;
	private final CallbackContext callbackContext;

	TransformTask(ImageEditor editor, String orientationName, String path, int maxLongSide, int maxSmallSide,
			CallbackContext callbackContext) {
		this.editor = editor;
		this.orientationName = orientationName;
		this.path = path;
		this.maxLongSide = maxLongSide;
		this.maxSmallSide = maxSmallSide;
		this.callbackContext = callbackContext;
	}

	@Override
	public void run() {
		try {
			// valueOf is case-sensitive and accepts only LANDSCAPE or PORTRAIT; "landscape" throws
			// IllegalArgumentException, which the catch below answers.
			Orientation orientation = Orientation.valueOf(orientationName);

			LOG.i(ImageEditor.logTag, "Transform image: " + orientationName);

			// The local path hides the field: this.path is the source image, and the returned path
			// is what the page receives.
			String path = editor.compressImageForOrientation(this.path, maxLongSide, maxSmallSide, orientation);

			this.callbackContext.success(path);
		} catch (Exception ex) {
			LOG.d(ImageEditor.logTag, "Exception transforming image: " + ex.getMessage(), ex);
			this.callbackContext.error(MessageFormat.format(editor.cordova.getActivity().getString(ResourceLookup
					.getResourceId(editor.cordova.getActivity(), "image_transform_error", "string")), this.path));
		}
	}
}
