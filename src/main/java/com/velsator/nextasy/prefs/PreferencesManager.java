/*
 * Shares one PreferencesData loaded from the private "VelsatorPreferences" store. init opens the
 * store and loads it, getData hands out that object, and save writes it back. getData returns null
 * until init has run, and init must also run before save.
 */
package com.velsator.nextasy.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.LOG;

public class PreferencesManager {

    public static String TAG = "PreferencesManager";

    private static PreferencesManager instance = null;
    private PreferencesData data = null;
    private SharedPreferences preferences = null;

    public static synchronized PreferencesManager getInstance() {

        if (instance == null) {
            instance = new PreferencesManager();
        }

        return instance;
    }

    private PreferencesManager() {}

    public void init(Context context) {

        LOG.d(PreferencesManager.TAG, "Initialize PreferencesManager");

        // A second init replaces the data with a fresh load, dropping any changes that were not
        // saved.
        this.data = new PreferencesData();

        this.preferences = context.getSharedPreferences(
                "VelsatorPreferences", Context.MODE_PRIVATE);

        this.data.load(this.preferences);
    }

    public void save() {

        boolean saved = this.data.save(this.preferences);

        LOG.d(PreferencesManager.TAG, "Preferences saved: " + saved);
    }

    public PreferencesData getData() {
        return data;
    }
}
