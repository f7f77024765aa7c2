/*
 * Forwards analytics calls from JavaScript to a session object set up from NextasyConfig settings,
 * counting tagged events and forcing an upload when a configured count is reached. initialize
 * picks the production or development app key from the LocalyticsInProduction setting and applies
 * an optional session timeout and upload frequency. It opens the session only when a key exists,
 * and then sets sessionStarted. execute checks that flag before the session actions, and the
 * pause, resume and destroy callbacks close and upload the same session or reopen it. eventCount
 * is shared by execute, flushIfLimitReached and the lifecycle callbacks, and every upload path
 * resets it to zero.
 */
package com.velsator.nextasy.plugins;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsator.nextasy.activity.NextasyConfig;

public class Localytics extends CordovaPlugin {
    
    /** Logging tag. */
    public static String TAG = "Localytics";
    
    /** The Localytics session is started? */
    private boolean sessionStarted = false;
    
    /** The Localytics session. */
    private com.a.a.f session = null;
    
    /**
     * Assigned in initialize only when an app key is found; otherwise it stays null.
     */
    com.a.a.c analyticsTracker = null;
    
    /** Upload events limit, for force upload */
    private int uploadEventLimit = -1;
    
    /** Counter for events already tagged */
    private int eventCount = 0;
    
    @Override 
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Load settings from configuration file
        boolean inProduction = false;
        // The setting is read as text. Only a value equal to true, ignoring case, selects the
        // production key; a missing setting means development.
        if (NextasyConfig.getSettings().containsKey("LocalyticsInProduction")) 
            inProduction = Boolean.parseBoolean((String) NextasyConfig.getSettings().get("LocalyticsInProduction"));
        LOG.d(TAG, "In production: " + inProduction);
        String appKey = null;
        if (inProduction) {
            if (NextasyConfig.getSettings().containsKey("LocalyticsProductionAppKey")) appKey = (String) NextasyConfig.getSettings().get("LocalyticsProductionAppKey");
        } else {
            if (NextasyConfig.getSettings().containsKey("LocalyticsDevelopmentAppKey")) appKey = (String) NextasyConfig.getSettings().get("LocalyticsDevelopmentAppKey");
        }
        String uploadEventFrequency = null;
        if (NextasyConfig.getSettings().containsKey("LocalyticsUploadEventFrequency")) uploadEventFrequency = (String) NextasyConfig.getSettings().get("LocalyticsUploadEventFrequency");
        String sessionTimeout = null;
        if (NextasyConfig.getSettings().containsKey("LocalyticsSessionTimeout")) sessionTimeout = (String) NextasyConfig.getSettings().get("LocalyticsSessionTimeout");
        if (sessionTimeout != null) {
            // A timeout that fails to parse or is not positive leaves com.a.a.a.sessionTimeout at
            // its current value. A valid value is given in seconds and stored in milliseconds.
            int timeout = 0;
            try {
                timeout = Integer.parseInt(sessionTimeout);
            } catch (NumberFormatException nfe) {
                LOG.d(TAG, "Exception parsing Localytics Session Timeout: " + nfe.getMessage(), nfe);
                LOG.d(TAG, "Use default Localytics Session Timeout: 15 seconds");
            }
            if (timeout > 0) {
                com.a.a.a.sessionTimeout = timeout * 1000L;
            }
        }
        // Without an app key session stays null, and execute ignores tagEvent, tagScreen and
        // upload.
        if (appKey != null) {
            // Init and start the Localytics session
            LOG.d(TAG, "Start Localytics Session");
            session = new com.a.a.f(cordova.getActivity(), appKey);
            session.open();
            session.upload();
            sessionStarted = true;
            try {
                // A missing frequency passes null to parseInt, which throws NumberFormatException.
                // The exception is caught, so the limit stays -1 and no uploads are forced. A
                // value such as 20 forces an upload after every 20 tagged events.
                uploadEventLimit = Integer.parseInt(uploadEventFrequency);
            } catch (Exception err) {
                LOG.d(TAG, "Exception parsing upload event size: " + err.getMessage(), err);
            }
            analyticsTracker = com.a.a.c.getInstance(cordova.getActivity(), appKey);
        }
    }
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        String param = null;
        // Session actions return true even without a session, so the call still counts as handled.
        if (!sessionStarted && (action.equals("tagEvent") || action.equals("tagScreen") || action.equals("upload"))) {
            LOG.e(TAG, "No Localytics session, " + action + " ignored");
            return true;
        }
        if (action.equals("tagEvent")) {
            // Parameters
            if (!args.isNull(0)) {
                // The event object needs a name, or getString throws JSONException out of execute.
                // Params values are read with getString, so each one reaches the map as text.
                JSONObject jso     = args.getJSONObject(0);
                String     name    = jso.getString("name");
                LOG.d(TAG, "Localytics Tag Event: " + name);
                if (!jso.isNull("params")) {
                    JSONObject params = jso.getJSONObject("params");
                    // An empty params object is tagged the same way as a missing one, without a
                    // map.
                    if (params.length() != 0) {
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        String key; Iterator<String> it = params.keys();
                        while(it.hasNext()) {
                            key = it.next();
                            paramsMap.put(key, params.getString(key));
                        }
                        session.tagEvent(name, paramsMap);
                        eventCount++;
                    } else {
                        session.tagEvent(name);
                        eventCount++;
                    }
                } else {
                    session.tagEvent(name);
                    eventCount++;
                }
            } else {
                LOG.e(TAG, "No event parameter found");
            }
            result = true;
        } else if (action.equals("tagScreen")) {
            // Parameter
            param = args.optString(0);
            // optString returns an empty string for a missing argument, so such a call only logs
            // and does not count toward the upload limit.
            if (!param.equals("")) {
                LOG.d(TAG, "Localytics Tag Screen: " + param);
                session.tagScreen(param);
                eventCount++;
            } else {
                LOG.e(TAG, "No screen parameter found");
            }
            result = true;
        } else if (action.equals("upload")) {
            LOG.d(TAG, "Upload Localytics session data");
            session.upload();
            eventCount = 0;
            result = true;
        } else if (action.equals("setLocation")) {
            LOG.d(TAG, "Set Localytics location");
            JSONObject jso = args.getJSONObject(0);
            String latitude = jso.optString("lat", "0.0"); 
            String longitude = jso.optString("lon", "0.0");
            // Coordinates are compared as text, so only the exact string 0.0 counts as zero. The
            // LocationTask runs on its own new thread rather than on Cordova's pool.
            if (!latitude.equals("0.0") || !longitude.equals("0.0")) {
                new Thread(new LocationTask(this, latitude, longitude)).start();
            } else {
                LOG.e(TAG, "Cannot set Localytics location with 0.0 latitude and 0.0 longitude");
            }
            result = true;
        } else {
            // Unknown actions return false and skip the upload check.
            return result;
        }
        // Runs after every handled action, so a forced upload can follow a tagEvent or tagScreen
        // that reaches the limit.
        flushIfLimitReached();
        return result;
    }
    
    private void flushIfLimitReached() {
        // A limit of -1 or 0 disables this. Example with a limit of 20: the twentieth tagged event
        // triggers an upload and the count restarts at 0.
        if (uploadEventLimit > 0 && eventCount >= uploadEventLimit) {
            LOG.d(TAG, "Force upload Localytics session data for tag events limit reached (" + uploadEventLimit + ")");
            session.upload();
            eventCount = 0;
        }
    }
    
    @Override
    public void onDestroy() {
        if (sessionStarted) {
            LOG.d(TAG, "End Localytics Session");
            // Close comes before upload here and in onPause. The counter is reset because the
            // pending events have just been handed to upload.
            session.close();
            session.upload();
            eventCount = 0;
        }
    }
    
    @Override
    public void onPause(boolean multitasking) {
        if (sessionStarted) {
            session.close();
            session.upload();
            eventCount = 0;
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        if (sessionStarted) {
            // Reopens the session closed in onPause; nothing happens when initialize found no app
            // key.
            session.open();
        }
    }

}
