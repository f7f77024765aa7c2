/*
 * Hosts the Cordova web view and runs startup. After onCreate reads the configuration, startUp
 * shows a splash or progress dialog and checks connectivity. It then registers the device, first
 * sends the user to CustomLandingUrlActivity, or authenticates with stored credentials.
 * SessionManager answers through the registration and authentication callbacks, which stop
 * location updates and pass the returned landing URL to loadLandingUrl. That method either loads
 * the chosen page with a session id header or fetches RemoteLandingUrl, whose HTML arrives through
 * the HttpListener callbacks. Failures and lost connectivity end in modal dialogs whose buttons
 * retry, quit or open an offline page.
 */
package com.velsator.nextasy.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velsator.nextasy.session.ServiceException;
import com.velsator.nextasy.session.SessionListener;
import com.velsator.nextasy.session.SessionManager;
import com.velsator.nextasy.location.PositionController;
import com.velsator.nextasy.network.NetworkMonitor;
import com.velsator.nextasy.http.AppSettings;
import com.velsator.nextasy.http.FileUtils;
import com.velsator.nextasy.http.ObjectCache;
import com.velsator.nextasy.http.ResourceLookup;
import com.velsator.nextasy.net.HttpConnectionTaskController;
import com.velsator.nextasy.net.HttpListener;
import com.velsator.nextasy.prefs.PreferencesData;
import com.velsator.nextasy.prefs.PreferencesManager;
import com.velsator.nextasy.ui.CustomLandingUrlActivity;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.LOG;
import org.apache.cordova.NextasyCordovaWebView;

public class MainActivity extends CordovaActivity implements SessionListener, HttpListener {
	
 	public static String TAG = "NextasyCordovaActivity";
		
	/**
	 * Stored username, password and custom landing URL. onCreate takes it from PreferencesManager,
	 * and loadLanding, authenticate and the error callbacks dereference it, so it must be set
	 * before startUp runs.
	 */
	protected PreferencesData credentials = null;
	/**
	 * Set from the EnableEditLandingUrl setting. When true, an unregistered device first goes to
	 * CustomLandingUrlActivity, and registration results are not saved as credentials.
	 */
	private boolean editLandingUrlEnabled=false;
	/**
	 * Cleared while CustomLandingUrlActivity is open so that onPageFinished cannot remove the
	 * splash; onActivityResult sets it again.
	 */
	private boolean splashDismissable=true;
	
	/**
	 * Body of a successful RemoteLandingUrl fetch. onResponse stores it and onFinish loads it; any
	 * failed fetch sets it back to null.
	 */
	private String remoteLandingHtml=null;
	
	/**
	 * One-shot flag: when set, the next startUp shows the progress dialog instead of the splash
	 * and clears the flag.
	 */
	private boolean progressRequested = false;
	
	private ProgressDialog progressDialog=null;
	
	/**
	 * Kept so that a new offline dialog replaces the old one, and so that onConfigurationChanged
	 * can rebuild it.
	 */
	private Dialog offlineDialog=null;
	
	/**
	 * Shows a non-cancelable error with Retry and Quit buttons. A ServiceException supplies its
	 * own message; any other exception gets the generic service_unavailable_message. The register
	 * flag goes to the Retry listener: true after a registration failure, false after an
	 * authentication failure.
	 */
	private void showErrorDialog (final boolean register, Exception e) {
		
		String strMessage;
		
		if (e instanceof ServiceException) {
			strMessage = e.getMessage();
		}
		else {
			strMessage = getString(ResourceLookup.getResourceId(MainActivity.this, "service_unavailable_message", "string"));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(strMessage);
		builder.setTitle("");
		builder.setCancelable(false);
		
		String s = getString(ResourceLookup.getResourceId(MainActivity.this, "retry", "string"));
		builder.setPositiveButton(s, new ConfirmClickListener(this, register));
		
		s = getString(ResourceLookup.getResourceId(MainActivity.this, "quit", "string"));
		builder.setNegativeButton(s, new DismissClickListener(this));
		
		builder.create();
		builder.show();
	}
	
	/**
	 * Maps an upper-cased orientation list to an ActivityInfo constant. Combinations are tested
	 * with contains, but single names only by exact equality, so anything else gives UNSPECIFIED.
	 * "PORTRAIT,PORTRAIT_UPSIDE_DOWN" fails the first test and passes the second, giving
	 * SENSOR_PORTRAIT. "PORTRAIT,LANDSCAPE_LEFT" matches nothing, giving UNSPECIFIED.
	 */
	private int parseOrientation (String str) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		/* landscape and portrait */
		if (str.contains("PORTRAIT") && str.contains("LANDSCAPE_LEFT") && str.contains("PORTRAIT_UPSIDE_DOWN") && str.contains("LANDSCAPE_RIGHT")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		/* portrait only */
		else if (str.replace("PORTRAIT_UPSIDE_DOWN", "").contains("PORTRAIT") && str.contains("PORTRAIT_UPSIDE_DOWN")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		/* landscape only */
		else if (str.contains("LANDSCAPE_LEFT") && str.contains("LANDSCAPE_RIGHT")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		
		else if (str.equals("PORTRAIT")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		else if (str.equals("PORTRAIT_UPSIDE_DOWN")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		else if (str.equals("LANDSCAPE_LEFT")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		else if (str.equals("LANDSCAPE_RIGHT")) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}

		return orientation;
	}
	
	private String extractHost (String url) {
		
     	// get host length
    	int hostLength = ((String)NextasyConfig.getSettings().get("Host")).split("/").length;
    	
    	// Skips the scheme and "//"; a URL without "//" is read from its start.
    	int startIndex = url.indexOf("//")==-1 ? 0 : url.indexOf("//") + 2;
    	int index = startIndex;
    	int offset;
    	
    	// crawl the url and find the offset of the subdomain
    	for (int i=0; i<hostLength; i++) {
    		index = url.indexOf('/', index+1);
    	}
    	
    	// When the last search finds no slash, the host runs to the end of the URL.
    	if (index < 0) {
    		offset = url.length();
    	}
    	else {
    		offset = index;
    	}
    	
    	// extract the host
    	url = url.substring(startIndex, offset);
    	
    	return url;
	}
	
	/**
	 * Callers continue loading only on true; on false the offline dialog is already showing.
	 */
	final boolean checkNetwork() {
		/* check connectivity */
		if (!NetworkMonitor.getInstance().isOnline()) {
			showOfflineDialog();
			return false;
		}
		
		return true;
	}
	
	private void showOfflineDialog() {
		// dismiss any previous offline dialog
		if (offlineDialog != null && offlineDialog.isShowing()) {
			offlineDialog.dismiss();
		}
		
		// cache url of offline page
		final String url = getOfflineLandingUrl();
		
		// build offline dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getString(ResourceLookup.getResourceId(MainActivity.this, "offline_message", "string")));
		builder.setTitle("");
		builder.setCancelable(false);
		builder.setPositiveButton(getString(ResourceLookup.getResourceId(MainActivity.this, "retry", "string")),
				new RetryClickListener(this));
		builder.setNegativeButton(getString(ResourceLookup.getResourceId(MainActivity.this, "quit", "string")),
				new QuitClickListener(this));
		// The go_offline button appears only when OfflineLandingUrl is configured. It loads that
		// page directly, without registering or authenticating.
		if (url != null) {			
			builder.setNeutralButton(getString(ResourceLookup.getResourceId(MainActivity.this, "go_offline", "string")),
					new OfflineClickListener(this, url));
		}
		offlineDialog = builder.create();
		
		// show dialog
		offlineDialog.show();
	}
	
	/**
	 * Only when both the stored username and password are null is the device treated as
	 * unregistered; if either is set, authenticate runs. With landing URL editing enabled,
	 * registration waits until CustomLandingUrlActivity returns to onActivityResult with request
	 * 100.
	 */
	final void loadLanding () {
		/* authenticate or register */
		if (credentials.getUsername() == null && credentials.getPassword() == null) {
			if (editLandingUrlEnabled) {
				// Keeps the splash up while the URL is edited, so a page that finishes loading
				// meanwhile cannot dismiss it.
				splashDismissable = false;
				
        		String url = credentials.getCustomLandingUrl();

	    	    Intent intent = new Intent(this, CustomLandingUrlActivity.class);
	    	    intent.putExtra("CUSTOM_LANDING_URL",  url);
	    	    startActivityForResult(intent, 100);
			}
			else {
				registerDevice();
			}
		}
		else {
			authenticate();
		}
	}
	
	private String getOfflineLandingUrl() {
		// read offline landing url from config
		String url = (String)NextasyConfig.getSettings().get("OfflineLandingUrl");
		if (url != null) {
			// check if the url already has a scheme
			boolean isFile = Pattern.compile("^[a-z]+://").matcher(url).find();
			if (!isFile) {
				// strip slash prefix
				if (url.charAt(0) == '/') {
					url = url.substring(1);
				}
				// prepend file prefix
				url = "file:///android_asset/www/" + url;
			}
		}
		return url;
	}
	
	/**
	 * Sends the device id and last known position to SessionManager.register. The outcome arrives
	 * at onRegistrationSuccess or onRegistrationError on this activity.
	 */
	final void registerDevice () {
		/* create params */
		Map params = new HashMap();
		
		/* device udid */
		String deviceId = getDeviceUdid();
		LOG.d(TAG, "Udid: " + deviceId);
		params.put("UDID_PARAM", deviceId);
		
		/* device latitude & longitude */
		String latitude="0.0", longitude="0.0";
		Location lastLocation = PositionController.getInstance().getLastLocation();
		if (lastLocation != null) {
			latitude = PositionController.formatCoordinate(lastLocation.getLatitude());
			longitude = PositionController.formatCoordinate(lastLocation.getLongitude());
		}
		
		params.put("LAT_PARAM", latitude);
		params.put("LON_PARAM", longitude);

		/* call register device */
		SessionManager.getInstance().register(this, params, this);
	}
	
	/**
	 * Sends the stored username and password plus the position, like registerDevice. Results
	 * return through onAuthenticationSuccess or onAuthenticationError.
	 */
	final void authenticate () {
		/* create params */
		Map params = new HashMap();
		
		/* device username */
		String username = credentials.getUsername();
		
		/* device password */
		String password = credentials.getPassword();

		params.put("USERNAME_PARAM", username);
		params.put("PASSWORD_PARAM", password);
		
		/* device latitude & longitude */
		String latitude="0.0", longitude="0.0";
		Location lastLocation = PositionController.getInstance().getLastLocation();
		if (lastLocation != null) {
			latitude = PositionController.formatCoordinate(lastLocation.getLatitude());
			longitude = PositionController.formatCoordinate(lastLocation.getLongitude());
		}
		
		params.put("LAT_PARAM", latitude);
		params.put("LON_PARAM", longitude);
		
		/* call device authentication */
		SessionManager.getInstance().authenticate(this, params, this);
		
	}

    /**
     * Returns the TelephonyManager device id, or the Wi-Fi MAC address when the device id is null.
     */
    private String getDeviceUdid () {
    	
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String udid = tm.getDeviceId();
		
		/* fall back to the wifi mac address */
		if (udid == null) {
			WifiManager  wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info =wm.getConnectionInfo();
			udid = info.getMacAddress();
		}
		
		return udid;
		
    }

	/**
	 * Reacts to Cordova's onPageFinished message by removing both the splash and the progress
	 * dialog. Every message, this one included, still returns the superclass result.
	 */
	@Override
	public Object onMessage(String id, Object data) {
        Object result = super.onMessage(id, data);

        if (id.equals("onPageFinished")) {
        	LOG.d(TAG, "onMessage onPageFinished");
            
        	// remove splash screen
            removeSplashScreen();
            hideProgress();
        }
        return result;
	}
		
	
	/**
	 * Builds the web view only once and caches its plugin manager under PLUGIN_MANAGER in
	 * ObjectCache. It then starts the login path only when online; otherwise the offline dialog's
	 * Retry repeats the check and the login.
	 */
	public void startUp (){
		
		/* create web view, if it doesnt already exist */
		if (appView == null) {
			init();

			/* put reference to Cordova plugin manager in object cache */
			ObjectCache.getInstance().put("PLUGIN_MANAGER", appView.pluginManager);
		}
		
        /* request the splash screen, if progress dialog hasn't already been requested */
		if (!progressRequested) {
			
			/* show splash screen */
			splashscreen = (Integer)NextasyConfig.getSettings().get("SplashScreen");
			showSplash();
		}
		/* show progress dialog */
		else {
			
			// Reset here so that the progress dialog replaces the splash only for this one start.
			progressRequested = false;
			
			showProgress();
		}

        /* load landing url */
        if (checkNetwork()) {
        	loadLanding();
        }
	}
	
	
	@Override
	public void onRegistrationError(Exception e, Map params) {

		LOG.d(TAG, "Registration error: " + e.getMessage());

		// Location updates stop after both success and failure of registration and authentication.
		PositionController.getInstance().stopListening();
		
		showErrorDialog(true, e);
	}
	
	
	protected void loadLandingUrl (String remoteUrl) {
		
		/* use the given url, if any */
		String landingUrl = remoteUrl;
		
		/* get landing url from app settings */
		if (landingUrl == null) {
			landingUrl = AppSettings.getInstance().getLandingUrl();
			LOG.d(TAG, "Get landing url from UrlManager (" + landingUrl + ")");
		}

		/* check for remote landing url */
		if (landingUrl == null) {
			
			String strUrl = (String) NextasyConfig.getSettings().get("RemoteLandingUrl");
			
			if (strUrl != null) {
				
		    	/* authenticate request */
		    	Map headers = new HashMap();
				String sessionId = SessionManager.getInstance().getSessionId();
				
				/* URL-encode session id */
				try {
					// If encoding fails, the raw session id is sent unchanged.
					sessionId = URLEncoder.encode(sessionId, "UTF-8");
				} 
				catch (Exception e) {
					LOG.d(TAG, "Exception encoding sessionId: " + e.getMessage(), e);
				}
				
				headers.put("SESSIONID_HEADER", sessionId);
				
				/* load remoteLandingUrl content */
				HttpConnectionTaskController.getInstance().sendRequest(strUrl, headers, this, true);
				
				// Returning here hands the page to onResponse and onFinish instead of the
				// launchUrl fallback below.
				return;
			}
		}
		
		/* check for local url */
		if (landingUrl == null) {
		
			landingUrl = this.launchUrl;
			
			LOG.d(TAG, "Load landing url from config.xml (" + landingUrl + ")");
		}
		
		/* check http landing page */
		if (landingUrl.startsWith("http:") || landingUrl.startsWith("https:")) {
						
			String sessionId = SessionManager.getInstance().getSessionId();
			
			/* URL-encode session id */
			try {
				sessionId = URLEncoder.encode(sessionId, "UTF-8");
			} 
			catch (Exception e) {
				LOG.d(TAG, "Exception encoding sessionId: " + e.getMessage(), e);
			}
			
			LOG.d(TAG, "Load url remote (" + landingUrl + ")");

        	Map<String, String> headers = new HashMap<String, String>();
        	headers.put("SESSIONID_HEADER", sessionId);
        	
        	/* load landing url */
        	appView.loadUrl(landingUrl, headers);
		}
		/* check local asset landing page */
		else if (landingUrl.startsWith("file:///android_asset/")) {
						
			LOG.d(TAG, "Load local index page");
			
			String assetUrl = landingUrl.substring("file:///android_asset/".length());
			InputStream is = null;
			
			try {
				is = getAssets().open(assetUrl);

				String html = FileUtils.readStream(is);				
				
				/* replace host token */
				if (html != null) {
					// Each {host} placeholder is replaced with the AppSettings server URL.
					// onCreate sets that URL, and onActivityResult updates it after a custom
					// landing URL is chosen.
					html = html.replace("{host}", AppSettings.getInstance().getServerUrl());
				}
				
				/* force load of web view content */
				appView.loadDataWithBaseURL(landingUrl, html, "text/html", "UTF-8", null);				
			} 
			catch (Exception e) {
				LOG.d(TAG, "Exception opening asset " + assetUrl, e);
			}
			finally {
				// The stream is closed even when reading or loading fails, and errors from close
				// are ignored.
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception e) {}
				}
			}
		}
	}

	@Override
	public void onError(String url, Exception e, Map params) {
		LOG.d(TAG, "Exception downloading remoteLandingUrl: " + url, e);

		remoteLandingHtml = null;
		
		showErrorDialog(credentials.getUsername() == null, e);
	}

	@Override
	public void onSuccess(String url, Map params) {
		
		/* no op */
	}

	@Override
	public void onFinish(String url, Map params) {
		
		LOG.d(TAG, "Load remote url content");
		
		// remoteLandingHtml is null after onError or a non-200 response, and then the error dialog
		// is left in charge of the screen.
		if (remoteLandingHtml != null) {
			
			/* load remoteLandingUrl content */
			String baseUrl = this.launchUrl;
			appView.loadDataWithBaseURL(baseUrl, remoteLandingHtml, "text/html", "UTF-8", null);
		}
	}

	@Override
	public void onResponse(String url, Map params, byte[] data, int responseCode) {
		
		LOG.d(TAG, "onDataReceived: " + url);
		
		// Only status 200 keeps the body, decoded with the platform default charset. A 404, for
		// example, builds a plain Exception, so the dialog shows service_unavailable_message.
		if (responseCode == 200) {
			remoteLandingHtml = new String(data);
		}
		else {
			LOG.e(TAG, "Error downloading remoteLandingUrl " + url + " - responseCode = " + responseCode);
			remoteLandingHtml = null;
			showErrorDialog(credentials.getUsername() == null, new Exception("responseCode = " + responseCode));
		}
	}
	
	@Override
	public void onRegistrationSuccess (Map params) {
		
		LOG.d(TAG, "Registration success");

		PositionController.getInstance().stopListening();
		
		/* save credentials */
		String username = (String)params.get("USERNAME_PARAM");
		String password = (String)params.get("PASSWORD_PARAM");

		// With landing URL editing on, the username and password are not stored, so the next
		// loadLanding takes the unregistered path again.
		if (!editLandingUrlEnabled) {        		
			credentials.setUsername(username);
			credentials.setPassword(password);
			PreferencesManager.getInstance().save();
		}
		
		/* load landing url */
		String landingUrl = (String)params.get("LANDING_URL_PARAM");
		// A null LANDING_URL_PARAM makes loadLandingUrl fall back through its other sources.
		loadLandingUrl(landingUrl);
	}
	

	@Override
	public void onAuthenticationSuccess (Map params) {

		LOG.d(TAG, "Authentication success");

		PositionController.getInstance().stopListening();
		
		/* load landing url */
		String landingUrl = (String) params.get("LANDING_URL_PARAM");
		loadLandingUrl(landingUrl);
	}

	
	@Override
	public void onAuthenticationError(Exception e, Map params) {

		LOG.d(TAG, "Authentication error: " + e.getMessage());
		
		PositionController.getInstance().stopListening();
		
		showErrorDialog(false, e);
	}

	
	protected void showSplash () {
		this.runOnUiThread(new SplashRunnable(this, this));
	}
	
	
	@Override
	public void removeSplashScreen() {
        // Unlike Cordova's version, this also requires splashDismissable, so the splash survives
        // onPageFinished while CustomLandingUrlActivity is open.
        if(splashDialog != null && splashDialog.isShowing() && splashDismissable) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }
	
	public void showProgress() {
		
		// Indeterminate and non-cancelable, with a blank message. The reference is kept for
		// hideProgress and onConfigurationChanged.
		progressDialog = ProgressDialog.show(this, /*title*/null, /*message*/" ", /*indeterminate*/true, /*cancelable*/false);
	}
	
	
	public void hideProgress() {
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
		
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request 100 returns from CustomLandingUrlActivity. A non-empty URL becomes the landing
		// URL and is saved in preferences. Its host then replaces {host} in the registration and
		// authentication URL templates.
		if (requestCode == 100) {
			
			// check if callback was successful
			if (intent != null) {				

				LOG.d(TAG, "Received result from CustomLandingUrlActivity");
				
	    		String url = intent.getStringExtra("CUSTOM_LANDING_URL");
	    		
	    		if (url != null && url.length() > 0) {
	    			
	    			/* set landing url in app settings */
	    			AppSettings.getInstance().setLandingUrl(url);
	    			
	    			/* cache custom url in prefs */
	    			credentials.setCustomLandingUrl(url);
	    			PreferencesManager.getInstance().save();
	    			
	    			String strRegistrationUrl = (String)NextasyConfig.getSettings().get("RegistrationUrl");
	    			String strAuthenticationUrl = (String)NextasyConfig.getSettings().get("AuthenticationUrl");
	    			
	    			String host = extractHost(url);
	    			
	    			String registrationUrl = strRegistrationUrl.replace("{host}", host);
	    			String authenticationUrl = strAuthenticationUrl.replace("{host}", host);
	    					
	    			AppSettings.getInstance().setServerUrl(host);
	    			AppSettings.getInstance().setRegistrationUrl(registrationUrl);
	    			AppSettings.getInstance().setAuthenticationUrl(authenticationUrl);
	    		}
			}
			
			// These steps run even when no intent or an empty URL came back; registration then
			// uses the previous settings.
			splashDismissable = true;
			
    		registerDevice();
		}
		else if (requestCode == 101) {
			
			// dereference MapActivity
			((com.velsator.nextasy.plugins.Map)appView.pluginManager.getPlugin("Map")).mapActivity = null;
			
			/* send callback if activity was successful */
			if (intent != null) {
				
				// Request 101 returns from the Map plugin's activity: the plugin's reference to it
				// has just been cleared, and a returned URL_EXTRA goes to the plugin's POI
				// callback.
				String url = intent.getStringExtra("URL_EXTRA");
				
				/* send callback */
				if (url != null) {
					((com.velsator.nextasy.plugins.Map)appView.pluginManager.getPlugin("Map")).sendPoiCallback(url);
				}
			}
		}	
	}

	
	/**
	 * Set before a startUp call to show the progress dialog instead of the splash on that start.
	 */
	public void setProgressRequested (boolean value) {
		
		progressRequested = value;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		/* scale splash screen properly after the configuration change */
		if (splashDialog != null && splashDialog.isShowing()){
			splashDialog.dismiss();
			showSplash();
		}
		
		/* resize progress dialog */
		if (progressDialog != null && progressDialog.isShowing()){
			hideProgress();
			showProgress();
		}
		
		/* resize offline retry dialog */
		if (offlineDialog != null && offlineDialog.isShowing()){
			offlineDialog.dismiss();
			showOfflineDialog();
		}
	}
	
	@Override
	public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient chromeClient) {
		super.init(webView, webViewClient, chromeClient);
		
		/* make the web view visible */
		appView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void init() {
		// Below Honeycomb (API 11) the view gets the plain CordovaWebViewClient; newer devices get
		// the IceCreamCordovaWebViewClient.
		NextasyCordovaWebView webView = new NextasyCordovaWebView(this);

		/* create client for android devices > gingerbread (10) */
		CordovaWebViewClient webClient;
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	    webClient = new CordovaWebViewClient(this, webView);
    	}
    	else {
    	    webClient = new IceCreamCordovaWebViewClient(this, webView);
    	}
    	
    	init(webView, webClient, new CordovaChromeClient(this, webView));
	}
	
	
	/**
     * Called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
		/* initialize and retrieve NextasyConfig to get all settings in the config file */
		NextasyConfig.init(this);
		// NextasyConfig must be initialised first, because getSettings returns null before init
		// and every setting read here and in startUp comes from it.
		Map settings = NextasyConfig.getSettings();
		
		/* initialize logger */
		boolean isEnabled = false;
		if (settings.get("LogFile") != null) {
			// File logging is on only for the text "true" in any case; a missing value keeps it
			// off.
			isEnabled = Boolean.parseBoolean((String)settings.get("LogFile"));
		}
		LOG.setLogToFile(isEnabled, this);
    	
        super.onCreate (savedInstanceState);
        
		/* initialize and start position controller */
		PositionController.getInstance().init(this);
        PositionController.getInstance().startListening(null);
                
        /* register network monitor */
        NetworkMonitor.getInstance().addConnectionListener(this);

		/* initialize preferences manager */
		PreferencesManager.getInstance().init(this);
		credentials = PreferencesManager.getInstance().getData();
        
        String host = (String) settings.get("Host");
        String strRegistrationUrl = (String)settings.get("RegistrationUrl");
        String strAuthenticationUrl = (String)settings.get("AuthenticationUrl");
	    String strEditLandingUrl = (String)settings.get("EnableEditLandingUrl");
	    
		// As with LogFile, only "true" in any case enables landing URL editing.
		editLandingUrlEnabled = (strEditLandingUrl != null && Boolean.parseBoolean(strEditLandingUrl));
	    
	    // The {host} placeholder in each URL template takes the configured Host. onActivityResult
	    // overwrites these AppSettings values when a custom landing URL is chosen.
	    String registrationUrl = strRegistrationUrl.replace("{host}", host);
	    String authenticationUrl = strAuthenticationUrl.replace("{host}", host);
	    		
	    AppSettings.getInstance().setServerUrl(host);
		AppSettings.getInstance().setRegistrationUrl(registrationUrl);
		AppSettings.getInstance().setAuthenticationUrl(authenticationUrl);		    

		
		String diagonalThreshold = (String)NextasyConfig.getSettings().get("DiagonalThreshold");
	    String upThresholdBehavior = (String)NextasyConfig.getSettings().get("UpThresholdBehavior");
	    String downThresholdBehavior = (String)NextasyConfig.getSettings().get("DownThresholdBehavior");
	    
	 // if the respective preference were not defined
		if (diagonalThreshold == null || (upThresholdBehavior == null && downThresholdBehavior == null)) {
			// Without a threshold, or with neither behaviour set, no orientation is requested.
			return;
		}

		// get device screen size
		double screenSize = Double.parseDouble
				(new DecimalFormat("#0.0").format(ResourceLookup.getDisplaySize(this)).replace(",", "."));
		
		// The display size is first rounded to one decimal, and a comma decimal separator from the
		// locale is turned into a dot, so 4.66 becomes 4.7.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		// With DiagonalThreshold "7", a 4.7 screen uses DownThresholdBehavior if that is set.
		// Without it, the up behaviour applies even below the threshold. A threshold that fails to
		// parse is caught below and leaves the orientation unchanged.
		try {
			// if screen size is smaller than the set limit
			if (screenSize < Double.parseDouble(diagonalThreshold.replace(",", ".")) && downThresholdBehavior != null) {
				orientation = parseOrientation(downThresholdBehavior.toUpperCase());
			}
			// otherwise use the behavior above the limit
			else if (upThresholdBehavior != null) {
				orientation = parseOrientation(upThresholdBehavior.toUpperCase());
			}
			
			// UNSPECIFIED means parseOrientation found no match, so setRequestedOrientation is not
			// called.
			if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				this.setRequestedOrientation(orientation);
			}
		}
		catch (Exception e) {
			LOG.d(TAG, "Exception setting requested orientation: " + e.getMessage(), e);
		}
	   
	}
		

	@Override
    public boolean onCreateOptionsMenu (Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		/* inflate config menu */
    	int menuId = ResourceLookup.getResourceId(this, "menu", "menu");
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(menuId, menu);
    	
    	return true;
	}
	
	
	@Override
	public void onDestroy() {
				
		/* unregister network monitor */
		NetworkMonitor.getInstance().removeConnectionListener(this);
		
		/* release session manager resources */
		SessionManager.getInstance().clearSession();
		
		super.onDestroy();
	}
		
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		super.onOptionsItemSelected(item);
			
		/* determine if item is quit or custom menu action */
		if (item.getItemId() == ResourceLookup.getResourceId(this, "menu_quit", "id")) {
			
			LOG.d(TAG, "Selected quit from menu");
			
			endActivity();
		}
		else {
			
			String action = getString(item.getItemId());
			
			if (action != null && !action.equals("") && !action.equals("false")) {
				
				LOG.d(TAG, "Custom menu action: " + action);
				
				/* call menu javascript action */
				appView.loadUrl("javascript:" + action + "();");
			}
		}
		
		return true;
	}
 }
