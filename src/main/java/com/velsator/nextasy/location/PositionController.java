package com.velsator.nextasy.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.cordova.LOG;

/**
 * Tracks the device location through one shared LocationListener. init gets the LocationManager,
 * startListening registers this object for updates, and each update is logged and kept as the last
 * location until stopListening unregisters it. init must run before startListening or
 * stopListening, because both use the manager it sets. Coordinates are formatted with six decimals
 * and a dot as separator.
 */
public class PositionController implements LocationListener {

    public static String TAG = "PositionController";

    private static PositionController instance = null;
    private LocationManager locationManager = null;
    private Geocoder geocoder = null;
    private Location lastLocation = null;

    private static DecimalFormat decimalFormat = null;

    static {
        // Builds the pattern "#0.000000": at least one integer digit and exactly six decimals.
        StringBuffer format = new StringBuffer();
        format.append("#0.");
        for (int i = 0; i < 6; i++)
            format.append("0");

        PositionController.decimalFormat = new DecimalFormat(format.toString());
    }

    public static synchronized PositionController getInstance() {

        if (instance == null) {
            instance = new PositionController();
        }

        return instance;
    }

    private PositionController() {}

    /**
     * Formats with six decimals and turns a comma into a dot, so 45.1234567 becomes "45.123457"
     * whether the default locale uses a comma or a dot.
     */
    public static String formatCoordinate(double coord) {

        String text = PositionController.decimalFormat.format(coord);

        return text.replace(",", ".");
    }

    /**
     * Gives, for example, "lat=45.123457, lon=9.000000".
     */
    public String formatPosition(double lat, double lon) {

        StringBuffer position = new StringBuffer();

        position.append("lat=");
        position.append(PositionController.formatCoordinate(lat));
        position.append(", lon=");
        position.append(PositionController.formatCoordinate(lon));

        return position.toString();
    }

    /**
     * Maps a LocationProvider status constant to its name for logging; any other value gives
     * "UNKNOWN".
     */
    private String statusName(int status) {

        final String name;

        switch (status) {
            case LocationProvider.AVAILABLE:
                name = "AVAILABLE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                name = "TEMPORARILY_UNAVAILABLE";
                break;
            case LocationProvider.OUT_OF_SERVICE:
                name = "OUT_OF_SERVICE";
                break;
            default:
                name = "UNKNOWN";
                break;
        }

        return name;
    }

    /* Operations. */

    public void init(Context context) {

        LOG.d(PositionController.TAG, "Initialize PositionController");

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * A null provider requests both network and GPS updates, each in its own try, so a failure on
     * one still registers the other. A named provider gets the same 60000 ms and 10 m limits as
     * GPS, and its failures are logged at error level.
     */
    public void startListening(String provider) {

        if (provider == null) {

            LOG.d(PositionController.TAG, "Start listen location updates" + " from network and gps" + " providers");

            try {

                // Time and distance limits of zero ask for network updates as often as the
                // provider sends them.
                this.locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, this);

            } catch (Exception ex) {
                LOG.d(PositionController.TAG, "Exception requesting location updates: " + ex.getMessage(), ex);
            }

            try {

                /* in every minute, or every 10 meters */

                this.locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1 * 60 * 1000, 10, this);

            } catch (Exception ex) {
                LOG.d(PositionController.TAG, "Exception requesting location updates: " + ex.getMessage(), ex);
            }

        } else {

            LOG.d(PositionController.TAG, "Start listen location updates from provider: " + provider);

            try {
                this.locationManager.requestLocationUpdates(
                        provider, 1 * 60 * 1000, 10, this);

            } catch (Exception ex) {
                LOG.e(PositionController.TAG, "Exception requesting location updates: " + ex.getMessage(), ex);
            }
        }
    }

    public void stopListening() {

        LOG.i(PositionController.TAG, "Stop listening location updates");

        // Removes this listener from every provider it was registered with, network and GPS alike.
        this.locationManager.removeUpdates(this);
    }

    /**
     * Null until the first update arrives. Nothing here clears it, so it can be stale after
     * stopListening.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        String position = this.formatPosition(location.getLatitude(), location.getLongitude());
        LOG.d(PositionController.TAG, "Location changed: " + position);
        // Keeps the newest fix, replacing the previous one whatever its accuracy.
        this.lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
        LOG.d(PositionController.TAG, "Location Provider " + provider + "disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        LOG.d(PositionController.TAG, "Location Provider " + provider + "enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String statusName = this.statusName(status);
        LOG.d(PositionController.TAG, "Location Provider " + provider +
                " status changed: " + statusName);
    }
}
