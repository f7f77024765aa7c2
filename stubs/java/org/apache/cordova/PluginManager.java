// Stand-in for the hybrid web-view framework's PluginManager: creates the services named in config.xml and runs the page's calls.
package org.apache.cordova;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, String> services;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
        this.services = new Config(cordova.getActivity()).services;
    }

    /** The plugin registered under the service name, created and initialized on first use; null when there is none. */
    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && services.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(services.get(service)).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOG.e("PluginManager", "Cannot create the plugin " + service, e);
                return null;
            }
            plugins.put(service, plugin);
            plugin.initialize(cordova, webView);
        }
        return plugin;
    }

    /** Runs one call of the page; every answer goes back to the page under the callback id. */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            // An unknown service is answered with ERROR here, where the framework's PluginManager
            // answers with its CLASS_NOT_FOUND_EXCEPTION status.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown service: " + service));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Unknown action: " + action));
            }
        } catch (Exception e) {
            // Argument text that is not a JSON array also ends here as ERROR, where the framework
            // answers a JSONException with its JSON_EXCEPTION status.
            LOG.e("PluginManager", "Exception in " + service + "." + action, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(e.getMessage())));
        }
    }

    private synchronized List<CordovaPlugin> created() {
        return new ArrayList<CordovaPlugin>(plugins.values());
    }

    public void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : created()) {
            plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : created()) {
            plugin.onResume(multitasking);
        }
    }

    public void onDestroy() {
        for (CordovaPlugin plugin : created()) {
            plugin.onDestroy();
        }
    }

    public void onReset() {
        for (CordovaPlugin plugin : created()) {
            plugin.onReset();
        }
    }
}
