/*
 * Holds the saved username, password and custom landing url. They are read from and written to
 * SharedPreferences under the keys "username", "password" and "customLandingUrl", together with a
 * version number.
 */
package com.velsator.nextasy.prefs;

import android.content.SharedPreferences;

public class PreferencesData {

    private int version = 1;
    private String username = null;
    private String password = null;
    private String customLandingUrl = null;

    public PreferencesData() {}

    public String getUsername() {
        return this.username;
    }

    /* Operations */

    public void load(SharedPreferences savedPreferences) {

        // Missing keys fall back to version 1 and null strings, so a first run gives all-null
        // fields.
        this.version = savedPreferences.getInt("version", 1);
        this.username = savedPreferences.getString("username", null);
        this.password = savedPreferences.getString("password", null);
        this.customLandingUrl = savedPreferences.getString("customLandingUrl", null);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean save(SharedPreferences savedPreferences) {

        SharedPreferences.Editor editor = savedPreferences.edit();

        // The version written is always 1, whatever value load read.
        editor.putInt("version", 1);
        editor.putString("username", this.username);
        editor.putString("password", this.password);
        editor.putString("customLandingUrl", this.customLandingUrl);

        // commit writes synchronously and returns false if the write fails. Changes made through
        // the setters are lost unless save runs.
        return editor.commit();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCustomLandingUrl() {
        return customLandingUrl;
    }

    public void setCustomLandingUrl(String customLandingUrl) {
        this.customLandingUrl = customLandingUrl;
    }
}
