/*
 * Parses the app's config.xml, or cordova.xml when that is absent, into a static map from
 * preference names to values, which the app reads through getSettings. Keys keep the case written
 * in the XML, while the names with special parsing are matched ignoring case. getSettings returns
 * null until init runs, and each init call replaces the map with a fresh parse.
 */
package com.velsator.nextasy.activity;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Color;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.LOG;
import org.xmlpull.v1.XmlPullParserException;

public class NextasyConfig {
	
	/**
	 * Values are Strings, except SplashScreen, BackgroundColor, LoadUrlTimeoutValue and
	 * SplashScreenDelay, which are Integers, and the three flags, which are Booleans.
	 */
	private Map settings;
	private static NextasyConfig instance=null;
	
	private NextasyConfig () {
    	
    	this.settings = new HashMap();
    }
	
    /**
     * With no activity, or no config resource, the instance keeps an empty map.
     */
    private NextasyConfig(Activity activity) {
    	this();
    	
    	/* read settings from config.xml (or cordova.xml) file */
    	if (activity == null) {
    		LOG.i("NextasyConfig", "There is no activity. Is this on the lock screen?");
    		return;
    	}
    	   	
    	int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
    	
    	// getIdentifier returns 0 when no resource has that name.
    	if (id == 0) {
    		id = activity.getResources().getIdentifier("cordova", "xml", activity.getPackageName());
    		LOG.i("NextasyConfig", "config.xml missing, reverting to cordova.xml");
    	}
	    	
    	if (id == 0) {
    		LOG.i("NextasyConfig", "cordova.xml missing. Ignoring...");
    		return;
    	}
    	    	
    	XmlResourceParser xml = activity.getResources().getXml(id);
    	
    	// Starting at -1, which is not START_TAG, makes the first pass just advance the parser.
    	int eventType = -1;
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			if(eventType == XmlResourceParser.START_TAG) {
				String strNode = xml.getName();
				if (strNode.equals("preference")) {
					String name = xml.getAttributeValue(null, "name");
					/* parse log level */					
					if(name.equalsIgnoreCase("LogLevel")) {

						settings.put(name, xml.getAttributeValue(null, "value"));

					}
					/* parse splash screen */
					else if (name.equalsIgnoreCase("SplashScreen")) {
						
						String value = xml.getAttributeValue(null, "value");
						
						if (value == null) {
							value = "splash";
						}
						
						// The drawable name defaults to "splash" and is stored as its resource id,
						// which is 0 when no such drawable exists.
						id = activity.getResources().getIdentifier(value, "drawable", activity.getPackageName());
						settings.put(name, id);
					}
					/* parse background color */
					else if (name.equalsIgnoreCase("BackgroundColor")) {
						
						// Color.BLACK is used when the value attribute is absent.
						int value = xml.getAttributeIntValue(null, "value", Color.BLACK);
						
						settings.put(name, value);

					}
					/* parse loadUrlTimeoutValue */
					else if (name.equalsIgnoreCase("LoadUrlTimeoutValue")) {

						int value = xml.getAttributeIntValue(null, "value", 20000);
						
						settings.put(name, value);

					}
					/* parse splashScreenDelay */
					else if (name.equalsIgnoreCase("SplashScreenDelay")) {
						
						int value = xml.getAttributeIntValue(null, "value", 3000);
						
						settings.put(name, value);
					}
					/* parse keepRunning */
					else if (name.equalsIgnoreCase("KeepRunning")) {

						// Only the exact lower-case "true" gives true; "True" or a missing value
						// gives false.
						boolean value = ("true".equals(xml.getAttributeValue(null, "value")));
						
						settings.put(name, value);
					}
					/* parse InAppBrowserStorageEnabled */
					else if (name.equalsIgnoreCase("InAppBrowserStorageEnabled")) {

						boolean value = ("true".equals(xml.getAttributeValue(null, "value")));
						
						settings.put(name, value);
					}
					/* parse Disallow overscroll */
					else if (name.equalsIgnoreCase("DisallowOverscroll")) {

						boolean value = ("true".equals(xml.getAttributeValue(null, "value")));
						
						settings.put(name, value);
					}
					else {
						// Any other preference is stored as its raw value string, which is null
						// when the value attribute is missing.
						settings.put(name, xml.getAttributeValue(null, "value"));
					}
				}
			}
			try {
				eventType = xml.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		xml.close();
    }
    
    public static void init(Activity activity) {
    	// Earlier callers holding the old map reference keep the old values.
    	instance = new NextasyConfig(activity);
    }
    
    public static Map getSettings() {
    	if (instance == null) {
    		return null;
    	}
    	return instance.settings;
    }
    
}
