package com.velsator.nextasy.plugins;

/**
 * Orientations the page asks an image to have, by these names.
 */
enum Orientation {
	/**
	 * Names must match the page's text exactly, because TransformTask looks them up with valueOf.
	 */
	LANDSCAPE, PORTRAIT;
}
