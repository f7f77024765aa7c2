/*
 * Shows a map of points and polylines passed as a JSON string in the ANNOTATIONS_EXTRA intent
 * extra, and can return the URL tied to a marker when its info window is tapped. onCreate fetches
 * the Map plugin from the plugin manager kept in ObjectCache, registers itself on it, and builds
 * the title, close button and layer spinner. setupMapIfNeeded runs from onCreate and onResume; if
 * any http icon is not yet in the plugin's iconCache it starts IconDownloadTask and does not call
 * setUpMap, otherwise setUpMap draws the annotations. Each marker's url and dirEnabled flag are
 * stored in two maps keyed by the added Marker and read on info-window clicks. MapView receives
 * the lifecycle calls forwarded from the matching activity callbacks.
 */
package com.velsator.nextasy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velsator.nextasy.http.ObjectCache;
import com.velsator.nextasy.http.ResourceLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for displaying Map
 */
public class MapActivity extends Activity implements AdapterView.OnItemSelectedListener, GoogleMap.OnInfoWindowClickListener {
    public static String logTag = "MapActivity";
    protected ViewGroup titleBar = null;
    protected ViewGroup mapTypesBar = null;
    /**
     * Receives the lifecycle calls forwarded below; the map itself is obtained from it in
     * setupMapIfNeeded.
     */
    MapView mapView = null;
    /**
     * Stays null until mapView.getMap() returns a map; once set, setupMapIfNeeded does nothing
     * more.
     */
    GoogleMap googleMap = null;
    /**
     * Raw map from each added Marker to its annotation url; only markers whose url is not null get
     * an entry.
     */
    private Map markerUrls = new HashMap();
    /**
     * Marker to Boolean parsed from the annotation's dirEnabled string; Boolean.parseBoolean turns
     * any text other than "true", ignoring case, into false.
     */
    private Map markerDirEnabled = new HashMap();
    /**
     * Set in onCreate from the plugin manager; its iconCache maps http icon URLs to Bitmaps and is
     * checked both before and while drawing.
     */
    com.velsator.nextasy.plugins.Map mapPlugin = null;

    /**
     * Called from onCreate and again from onResume. A null result from getMap() leaves googleMap
     * null so the next onResume retries, while a non-null map makes later calls return at once, so
     * setUpMap is never called from here after a download has been started.
     */
    private void setupMapIfNeeded() {
        if (googleMap == null) {
            googleMap = mapView.getMap();

            if (googleMap != null) {
                if (!downloadMissingIcons()) {
                    setUpMap();
                }
            }
        }
    }

    /**
     * Icon sources: "resource:" names a drawable, "http:" must already be a Bitmap in
     * mapPlugin.iconCache (otherwise the default marker stays), anything else is a path under www/.
     * On failure the default icon is tried once; passing null as the fallback stops recursion.
     */
    private void setMarkerIcon(MarkerOptions marker, String iconUrl, String defaultIconUrl) {
        try {
            if (iconUrl.startsWith("resource:")) {
                // For example "resource:pin" looks up the drawable named pin.
                marker.icon(BitmapDescriptorFactory.fromResource(ResourceLookup.getResourceId(this, iconUrl.substring(
                        "resource:".length()), "drawable")));

            } else if (iconUrl.startsWith("http:")) {
                // With no cached Bitmap the options keep the standard marker, and since nothing
                // throws, the default icon is not tried.
                if (mapPlugin.iconCache.containsKey(iconUrl)) {
                    marker.icon(BitmapDescriptorFactory.fromBitmap((Bitmap) mapPlugin.iconCache.get(iconUrl)));
                }
            } else {
                // For example "img/pin.png" loads the asset www/img/pin.png; a missing asset
                // throws and triggers the fallback below.
                marker.icon(BitmapDescriptorFactory.fromAsset("www/" + iconUrl));
            }
        } catch (Exception ex) {
            LOG.d(logTag, "Exception setting marker icon " + iconUrl + ": " + ex.getMessage(), ex);

            // check if defaultIcon passed then try to set this icon

            if (defaultIconUrl != null) {  // check if we are not doing this already
                LOG.d(logTag, "Try to set defaultIcon " + defaultIconUrl);
                setMarkerIcon(marker, defaultIconUrl, null);
            }
        }
    }

    /**
     * Matches a spinner label against the localized normal, hybrid, satellite and terrain strings,
     * so the layers_array labels must equal those strings to change the map type; any other label
     * is only logged, and nothing happens before the map exists.
     */
    private void setMapLayer(String layerName) {
        if (googleMap != null) {
            if (layerName.equals(getString(ResourceLookup.getResourceId(this, "normal", "string")))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            } else if (layerName.equals(getString(ResourceLookup.getResourceId(this, "hybrid", "string")))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            } else if (layerName.equals(getString(ResourceLookup.getResourceId(this, "satellite", "string")))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            } else if (layerName.equals(getString(ResourceLookup.getResourceId(this, "terrain", "string")))) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                LOG.e(logTag, "Error setting layer with name " + layerName);
            }
        }
    }

    /**
     * Collects every "http:" icon URL, including the default icon, not yet in mapPlugin.iconCache
     * and starts one async download for all. Returns true when a download started, meaning
     * setUpMap must not run now. Duplicate URLs are not removed.
     */
    private boolean downloadMissingIcons() {
        List mapIcons = new ArrayList();
        boolean hasMapIcon = false;

        final String annotations = getIntent().getStringExtra("ANNOTATIONS_EXTRA");
        String defaultIconStr = getIntent().getStringExtra("DEFAULT_ICON_EXTRA");

        if (defaultIconStr != null) {
            if (defaultIconStr.startsWith("http:")) {
                if (!mapPlugin.iconCache.containsKey(defaultIconStr)) { // add if not in cache
                    mapIcons.add(defaultIconStr);
                }
            }
        }

        try {
            // A parse failure is logged, and icons queued before it, such as the default icon or
            // earlier annotations, are still downloaded.
            final JSONArray jsonArray = new JSONArray(annotations);

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject annotation = jsonArray.getJSONObject(i);
                // With org.json, isNull is true both for a missing key and for an explicit JSON
                // null.
                final String iconUrl = annotation.isNull("icon") ? null : annotation.getString("icon");

                if (iconUrl != null && iconUrl.startsWith("http:")) {
                    if (!mapPlugin.iconCache.containsKey(iconUrl)) { // add if not in cache
                        mapIcons.add(iconUrl);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.d(logTag, "Exception parsing annotations: " + ex.getMessage(), ex);
        }

        if (!mapIcons.isEmpty()) {
            // All missing URLs go to a single task run; for example the default icon plus two
            // annotation icons gives a three-element array.
            String[] urls = (String[]) mapIcons.toArray(new String[mapIcons.size()]);
            new IconDownloadTask(this).execute(urls); // kick off asynchronous download
            hasMapIcon = true;
        }

        return hasMapIcon;
    }

    /**
     * Reads the annotations again from the intent; each entry is a "poi" marker or a "polyline",
     * other types are ignored. Every drawn point is gathered into points so the view can fit
     * them once layout is done.
     */
    final void setUpMap() {
        LOG.d(logTag, "Setup map");

        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        String data = getIntent().getStringExtra("ANNOTATIONS_EXTRA");
        boolean locationVisible = getIntent().getBooleanExtra("USER_LOCATION_VISIBLE_EXTRA", false);
        // The location layer is turned on only when the caller passes true; the default is false.
        if (locationVisible) {
            googleMap.setMyLocationEnabled(true);
        }
        String defaultIconStr = getIntent().getStringExtra("DEFAULT_ICON_EXTRA");
        try {
            List points = new ArrayList();
            final JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject annotation = jsonArray.getJSONObject(i);
                // getString throws when type is missing, which ends the whole loop in the outer
                // catch; markers and lines added before stay on the map.
                final String type = annotation.getString("type");

                if (type.equalsIgnoreCase("poi")) {
                    final String coords = annotation.isNull("coords") ? null : annotation.getString("coords");
                    final String title = annotation.isNull("title") ? null : annotation.getString("title");
                    final String snippet = annotation.isNull("subtitle") ? null : annotation.getString("subtitle");

                    final String icon = annotation.isNull("icon") ? null : annotation.getString("icon");
                    final String url = annotation.isNull("url") ? null : annotation.getString("url");
                    final String dirEnabled = annotation.isNull("dirEnabled") ? null : annotation.getString("dirEnabled");
                    final MarkerOptions marker = new MarkerOptions();

                    // Coordinates are "lat,lng"; for example "48.2,16.37" splits into two parts
                    // and becomes LatLng(48.2, 16.37). A part that is not a number makes
                    // parseDouble throw and ends setup in the outer catch.
                    if (coords != null && coords.split(",").length == 2) {
                        final String coordStrs[] = coords.split(",");
                        final LatLng latLng = new LatLng(Double.parseDouble(coordStrs[0]), Double.parseDouble(coordStrs[1]));
                        marker.position(latLng);

                        if (title != null) {
                            marker.title(title);
                        }

                        if (snippet != null) {
                            marker.snippet(snippet);
                        }

                        // An own icon falls back to the default icon only when setting it throws;
                        // without an own icon the default is used directly, and with neither the
                        // map's standard marker remains.
                        if (icon != null && icon.trim().length() != 0) {
                            setMarkerIcon(marker, icon, defaultIconStr);
                        } else if (defaultIconStr != null && defaultIconStr.trim().length() != 0) {
                            setMarkerIcon(marker, defaultIconStr, null);
                        }

                        // The returned Marker is the key that onInfoWindowClick later uses to look
                        // up url and dirEnabled.
                        Marker addedMarker = googleMap.addMarker(marker);
                        points.add(addedMarker.getPosition());

                        if (url != null) {
                            markerUrls.put(addedMarker, url);
                        }

                        if (dirEnabled != null) {
                            markerDirEnabled.put(addedMarker, Boolean.parseBoolean(dirEnabled));
                        }
                    } else {
                        LOG.w(logTag, "Poi coords not defined!! Skip this annotation!!");
                    }
                } else if (type.equalsIgnoreCase("polyline")) {
                    final PolylineOptions polyline = new PolylineOptions();
                    // getJSONArray throws if line holds something other than an array, ending
                    // setup in the outer catch.
                    final JSONArray line = annotation.isNull("line") ? null : annotation.getJSONArray("line");
                    final String color = annotation.isNull("color") ? null : annotation.getString("color");

                    if (line != null && line.length() > 0) {
                        for (int j = 0; j < line.length(); j++) {
                            // Each line entry is a "lat,lng" string; an entry with a different
                            // number of commas is skipped, but a part that is not a number throws
                            // and ends setup.
                            final String coordStrs[] = line.getString(j).split(",");
                            if (coordStrs != null && coordStrs.length == 2) {
                                final LatLng latLng = new LatLng(Double.parseDouble(coordStrs[0]), Double.parseDouble(coordStrs[1]));
                                polyline.add(latLng);
                            } else {
                                LOG.w(logTag, "Polyline coords point not defined!! Skip this point!!");
                            }
                        }

                        if (color != null) {
                            String colorStr = color;
                            // A missing leading # is added, so "ff0000" becomes "#ff0000"; an
                            // unparsable color is only logged and the line keeps its default
                            // color.
                            if (!colorStr.startsWith("#")) {
                                colorStr = "#" + colorStr;
                            }
                            try {
                                polyline.color(Color.parseColor(colorStr));
                            } catch (Exception ex) {
                                LOG.d(logTag, "Exception parsing color string: " + ex.getMessage(), ex);
                            }
                        }

                        // The line is added even if each of its points was skipped; its points,
                        // possibly none, still join the list passed on for fitting.
                        Polyline addedPolyline = googleMap.addPolyline(polyline);
                        points.addAll(addedPolyline.getPoints());
                    } else {
                        LOG.w(logTag, "Polyline coords not defined!! Skip this annotation!!");
                    }
                }
            }
            // The listener is registered only while the view tree observer is alive, and it
            // receives every marker and line point gathered above.
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new MapBoundsLayoutListener(this, points));
            }
        } catch (Exception ex) {
            // Reaching here leaves earlier annotations drawn but skips registering the layout
            // listener.
            LOG.d(logTag, "Exception setting up map: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A url takes precedence: the activity ends with RESULT_OK and URL_EXTRA even when
        // directions are also enabled for that marker; a marker with neither does nothing.
        final String selUrl = (String) markerUrls.get(marker);
        final Boolean selDirEnabled = (Boolean) markerDirEnabled.get(marker);

        LOG.d(logTag, "Selected url: " + selUrl);
        LOG.d(logTag, "Selected dirEnabled: " + selDirEnabled);

        if (selUrl != null) {
            final Intent intent = new Intent();
            intent.putExtra("URL_EXTRA", selUrl);
            setResult(RESULT_OK, intent);
            finish();

        } else  if (selDirEnabled != null && selDirEnabled) {
            // The marker position fills both ll and q; for example a marker at 48.2,16.37 appends
            // ll=48.2,16.37&q=48.2,16.37 to the base URL.
            StringBuilder googleMapsUrl = new StringBuilder();
            googleMapsUrl.append("http://maps.google.com/maps?");
            googleMapsUrl.append("ll=").append(marker.getPosition().latitude).append(",").append(marker.getPosition().longitude);
            googleMapsUrl.append("&q=").append(marker.getPosition().latitude).append(",").append(marker.getPosition().longitude);

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUrl.toString()));
            // startActivity throws when no installed app can handle the view intent; the error is
            // then shown in a dialog and the map stays open.
            try {
                startActivity(intent);
            } catch (Exception ex) {
                LOG.d(logTag, "Exception starting external Maps App: " + ex.getMessage(), ex);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(ResourceLookup.getResourceId(this, "directions_activity_start_exception", "string")));
                builder.setTitle("");
                builder.setCancelable(false);
                builder.setPositiveButton(getString(ResourceLookup.getResourceId(this, "ok", "string")), new DismissClickListener(this));
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plugin manager must already be stored under PLUGIN_MANAGER and must have a plugin
        // named Map, or the field access below throws.
        final PluginManager pluginManager = (PluginManager) ObjectCache.getInstance().get("PLUGIN_MANAGER");
        mapPlugin = (com.velsator.nextasy.plugins.Map) pluginManager.getPlugin("Map");
        // Gives the plugin a reference back to this activity.
        mapPlugin.mapActivity = this;

        setContentView(ResourceLookup.getResourceId(this, "map", "layout"));
        mapView = (MapView) findViewById(ResourceLookup.getResourceId(this, "mapview", "id"));
        // The MapView gets onCreate with the saved state before the map is requested from it.
        mapView.onCreate(savedInstanceState);

        try {
            // A failure here is only logged and setup continues.
            MapsInitializer.initialize(this);
        } catch (Exception ex) {
             LOG.d(logTag, "Exception in MapsInitializer: " + ex.getMessage(), ex);
        }

        titleBar = (ViewGroup) findViewById(ResourceLookup.getResourceId(this, "titlebar", "id"));
        mapTypesBar = (ViewGroup) findViewById(ResourceLookup.getResourceId(this, "maptypesbar", "id"));

        final TextView viewTitle = (TextView) findViewById(ResourceLookup.getResourceId(this, "title", "id"));
        final String titleTxt = getIntent().getStringExtra("TITLE_EXTRA");
        // The title view and close button are optional in the layout and null-checked, unlike the
        // spinner, which must exist.
        if (viewTitle != null && titleTxt != null) {
            viewTitle.setText(titleTxt);
        }

        final Button closeButton = (Button) findViewById(ResourceLookup.getResourceId(this, "close", "id"));
        if (closeButton != null) {
            closeButton.setOnClickListener(new CloseClickListener(this));
        }

        final Spinner layersSpinner = (Spinner) findViewById(ResourceLookup.getResourceId(this, "layers_spinner", "id"));
        final ArrayAdapter adapter = ArrayAdapter.createFromResource(this, ResourceLookup.getResourceId(this, "layers_array", "array"),
            android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layersSpinner.setAdapter(adapter);
        layersSpinner.setOnItemSelectedListener(this);
        // First attempt to get the map and draw; onResume tries again if the map is still null.
        setupMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // Spinner items are the layers_array labels, so the chosen label is matched by text in
        // setMapLayer.
        setMapLayer((String) parent.getItemAtPosition(position));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Nothing selected leaves the current map type.
     */
    public void onNothingSelected(AdapterView parent) {}

    @Override
    protected void onPause() {
        // The MapView is paused before super.onPause, the reverse of onResume, where it resumes
        // after super.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Retries getting the map in case onCreate could not, or starts drawing if it is now
        // available.
        setupMapIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
