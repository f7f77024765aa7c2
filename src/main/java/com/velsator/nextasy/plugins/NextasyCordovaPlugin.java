/*
 * Base class for the plugins here, giving them parseOptions to turn comma-separated key=value text
 * into a HashMap of strings.
 */
package com.velsator.nextasy.plugins;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.cordova.CordovaPlugin;

public class NextasyCordovaPlugin extends CordovaPlugin {

	/**
	 * The literal text null yields null, which callers test for, and options itself must not be
	 * null. Example: mimetype=video/mp4,filename=a.mp4 gives two entries; a repeated key keeps its
	 * last value.
	 */
	protected HashMap parseOptions(String options) {
		HashMap parsedOptions = null;
		if (!options.equals("null")) {
			parsedOptions = new HashMap();

			StringTokenizer optionsTokenizer = new StringTokenizer(options, ",");

			while (optionsTokenizer.hasMoreElements()) {
				StringTokenizer optionTokenizer = new StringTokenizer(optionsTokenizer.nextToken(), "=");
				if (optionTokenizer.hasMoreElements()) {
					parsedOptions.put(optionTokenizer.nextToken(), optionTokenizer.nextToken());
				}
			}
		}
		return parsedOptions;
	}
}
