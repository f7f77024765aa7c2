/*
 * When run, turns the two coordinate strings into an android Location and hands it to the plugin's
 * analyticsTracker. A string that does not parse, or any other failure, is only logged.
 */
package com.velsator.nextasy.plugins;

import android.location.Location;

import org.apache.cordova.LOG;

/**
 * Gives the page's coordinates to the analytics tracker.
 */
class LocationTask implements Runnable {

	final Localytics plugin;
	private final String latitude;
	private final String longitude;

	LocationTask(Localytics plugin, String latitude, String longitude) {
		this.plugin = plugin;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void run() {
		try {
			Location location = new Location("");
			// parseDouble throws on text that is not a number or on null, and the catch then logs
			// it, so no location is sent at all.
			location.setLatitude(Double.parseDouble(latitude));
			location.setLongitude(Double.parseDouble(longitude));

			plugin.analyticsTracker.setLocation(location);
		} catch (Exception ex) {
			LOG.d(Localytics.TAG, "Exception setting Localytics location: " + ex.getMessage(), ex);
		}
	}
}
