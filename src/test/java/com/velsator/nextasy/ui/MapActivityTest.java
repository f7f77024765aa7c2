/*
 * Tests the Map plugin's open, close and getDirectionsTo actions and the MapActivity that open
 * starts. setUp copies the app's splash drawable into the backend files as pin.png, so a remote
 * icon URL resolves to a real image. open sends the annotations, options, title and icon as a JSON
 * array and builds MapActivity from the intent started for result. The markers, polylines, camera
 * and listeners are then read back from mapView.getMap(). Answers reach the page through
 * Host.answers after receiveResult delivers a result.
 */
package com.velsator.nextasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.Unieuro;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Served by the local backend from the file copied in setUp.
     */
    private static final String ICON = "http://localhost:" + Host.BACKEND_PORT + "/pin.png";
    /**
     * Four POIs and two polylines. The icons are a drawable resource, an asset name, a name that
     * ends as the splash icon, and a backend URL. The two colors are written with and without a
     * leading #.
     */
    private static final String ANNOTATIONS = "[{type:'poi',coords:'45.5,9.2',title:'Shop',subtitle:'Open',"
            + "icon:'resource:splash',url:'http://shop/1'},"
            + "{type:'poi',coords:'45.6,9.3',icon:'index.html',dirEnabled:'true'},"
            + "{type:'poi',coords:'45.7,9.4',icon:'missing.png'},"
            + "{type:'poi',coords:'45.8,9.5',icon:'" + ICON + "'},"
            + "{type:'polyline',line:['45.4,9.1','45.9,9.6'],color:'#FF0000'},"
            + "{type:'polyline',line:['45.3,9.0','45.2,8.9'],color:'00FF00'}]";

    private BackendServer backend;
    private ActivityController<Unieuro> main;
    private ActivityController<MapActivity> map;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
        Files.copy(new File("src/main/res/drawable/splash.png").toPath(),
                new File("target/backend-files/pin.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        main = Host.launch();
    }

    @After
    public void tearDown() {
        // map is set only by open, so tests that never open the map skip its teardown.
        if (map != null) {
            map.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        backend.stop();
    }

    private JSONArray exec(String action, String args) throws Exception {
        return Host.exec(main.get(), "Map", action, "Map1", args);
    }

    private Intent open(String annotations) throws Exception {
        exec("open", new JSONArray().put(annotations).put("userLocationVisible=true").put("Title")
                .put("resource:splash").toString());
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        map = Robolectric.buildActivity(MapActivity.class, started).setup();
        return started;
    }

    /** Job 17: open shows POIs, lines, icons, camera and layers; a POI url answers the page's open call. */
    @Test
    public void openShowsTheAnnotationsAndAnswersThePoiUrl() throws Exception {
        Intent started = open(ANNOTATIONS);
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Title", started.getStringExtra("TITLE_EXTRA"));
        assertTrue(started.getBooleanExtra("USER_LOCATION_VISIBLE_EXTRA", false));
        MapActivity activity = map.get();
        GoogleMap gm = activity.mapView.getMap();
        // The markers are not all present right after setup, so the test idles until all four
        // exist before reading them.
        assertTrue(Host.idleUntil(() -> gm.getMarkers().size() == 4));
        ProgressDialog loading = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertEquals("Loading map...", shadowOf(loading).getMessage());
        // The loading dialog is already dismissed once the markers are in place.
        assertFalse(loading.isShowing());
        assertTrue(gm.isMyLocationEnabled());

        Marker shop = gm.getMarkers().get(0);
        assertEquals(new LatLng(45.5, 9.2), shop.getPosition());
        assertEquals("Shop", shop.getTitle());
        assertEquals("Open", shop.getSnippet());
        // Both the resource: icon and missing.png end as the app's splash drawable, while
        // index.html maps into the www asset folder.
        String splash = "resource:com.velsator.Unieuro:drawable/splash";
        assertEquals(splash, shop.getIcon().getDescription());
        assertEquals("asset:www/index.html", gm.getMarkers().get(1).getIcon().getDescription());
        assertEquals(splash, gm.getMarkers().get(2).getIcon().getDescription());
        assertNotNull(gm.getMarkers().get(3).getIcon().getBitmap());
        // #FF0000 parses to red and the bare 00FF00 to green, so the leading # is optional.
        assertEquals(Color.RED, gm.getPolylines().get(0).getColor());
        assertEquals(Color.GREEN, gm.getPolylines().get(1).getColor());
        assertEquals(new LatLng(45.9, 9.6), gm.getPolylines().get(0).getPoints().get(1));

        // The camera is read only after a global layout has been dispatched by hand.
        activity.mapView.getViewTreeObserver().dispatchOnGlobalLayout();
        // The bounds cover every marker and line point: the south-west corner 45.2,8.9 comes from
        // the second polyline and the north-east corner 45.9,9.6 from the first.
        assertEquals(new LatLng(45.2, 8.9), gm.getCameraUpdate().getBounds().southwest);
        assertEquals(new LatLng(45.9, 9.6), gm.getCameraUpdate().getBounds().northeast);

        Spinner layers = activity.findViewById(com.velsator.Unieuro.R.id.layers_spinner);
        // Position 2 of the layers spinner selects the satellite type once the selection callback
        // runs.
        layers.setSelection(2);
        Host.idleUntil(() -> gm.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());

        // Clicking the info window of a POI with a url finishes the map and returns the url, which
        // the page receives as a poi message.
        gm.getOnInfoWindowClickListener().onInfoWindowClick(shop);
        assertTrue(activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("http://shop/1", data.getStringExtra("URL_EXTRA"));
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, data);
        JSONObject answer = Host.answers(main.get()).getJSONObject(0);
        assertEquals("OK", answer.getString("status"));
        assertEquals("{\"type\":\"poi\",\"url\":\"http:\\/\\/shop\\/1\"}", answer.getString("message"));
    }

    /** A POI without url opens directions, or tells that none can; a single point is centred; close ends the map. */
    @Test
    public void poiDirectionsAndClose() throws Exception {
        open("[{type:'poi',coords:'45.6,9.3',dirEnabled:'true'}]");
        MapActivity activity = map.get();
        GoogleMap gm = activity.mapView.getMap();
        activity.mapView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(new LatLng(45.6, 9.3), gm.getCameraUpdate().getTarget());
        // A single point gives no area to fit, so the camera centres on it at zoom 17.
        assertEquals(17f, gm.getCameraUpdate().getZoom(), 0f);

        Marker poi = gm.getMarkers().get(0);
        // With no url but dirEnabled set, the click opens directions to the POI and the map stays
        // open.
        gm.getOnInfoWindowClickListener().onInfoWindowClick(poi);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://maps.google.com/maps?ll=45.6,9.3&q=45.6,9.3", view.getDataString());
        assertFalse(activity.isFinishing());

        // Once nothing can handle the directions intent, the same click shows an alert on the map
        // screen instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        gm.getOnInfoWindowClickListener().onInfoWindowClick(poi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot open the directions.", shadowOf(dialog).getMessage());

        exec("close", "[]");
        assertTrue(activity.isFinishing());
    }

    /** getDirectionsTo opens the maps URL with or without origin; bad coordinates and no maps app are errors. */
    @Test
    public void getDirectionsTo() throws Exception {
        Activity activity = main.get();
        // With a label and an origin, the URL uses daddr label@coords and saddr. Without an origin
        // it uses ll and q with the same destination, and without a label the bare coordinates. A
        // space in the label becomes +.
        exec("getDirectionsTo", "['45.1,7.6','Via Roma','45.0,7.5']");
        assertEquals("http://maps.google.com/maps?daddr=Via+Roma@45.1,7.6&saddr=45.0,7.5",
                shadowOf(activity).getNextStartedActivity().getDataString());
        exec("getDirectionsTo", "['45.1,7.6','Via Roma',null]");
        assertEquals("http://maps.google.com/maps?ll=Via+Roma@45.1,7.6&q=Via+Roma@45.1,7.6",
                shadowOf(activity).getNextStartedActivity().getDataString());
        exec("getDirectionsTo", "['45.1,7.6',null,null]");
        assertEquals("http://maps.google.com/maps?ll=45.1,7.6&q=45.1,7.6",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Three comma-separated numbers are rejected as destination coordinates.
        assertError("The parameter destinationCoords is mandatory.", exec("getDirectionsTo", "['45.1,7.6,3',null,null]"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertError("Cannot open the directions.", exec("getDirectionsTo", "['45.1,7.6',null,null]"));
    }

    /** Without either map permission every action is refused. */
    @Test
    public void refusedWithoutMapPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {"com.google.android.providers.gsf.permission.READ_GSERVICES",
                app.getPackageName() + ".permission.MAPS_RECEIVE"};
        // Each round calls Host.install and then denies one of the two permissions, so either
        // permission missing is enough to refuse all three actions.
        for (String permission : permissions) {
            Host.install();
            shadowOf(app).denyPermissions(permission);
            for (String action : new String[] {"open", "close", "getDirectionsTo"}) {
                assertError("Cannot open the map.", exec(action, "['[]','null',null,null]"));
            }
        }
        // No refused action may start an activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * Requires exactly one answer, with status ERROR and the given message.
     */
    private static void assertError(String message, JSONArray answers) throws Exception {
        assertEquals(1, answers.length());
        assertEquals("ERROR", answers.getJSONObject(0).getString("status"));
        assertEquals(message, answers.getJSONObject(0).getString("message"));
    }
}
