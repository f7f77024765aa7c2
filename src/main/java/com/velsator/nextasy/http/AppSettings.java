/*
 * Holds four url strings for the whole process: server, landing, registration and authentication.
 * Callers get the one shared instance from getInstance, and every field stays null until its
 * setter runs.
 */
package com.velsator.nextasy.http;

public class AppSettings {

    private static AppSettings instance = null;

    private String serverUrl = null;
    private String landingUrl = null;
    private String registrationUrl = null;
    private String authenticationUrl = null;

    /**
     * Creates the instance on the first call, and the method lock stops two threads from each
     * creating one. The setters and getters below take no lock.
     */
    public static synchronized AppSettings getInstance() {

        if (instance == null) {
            instance = new AppSettings();
        }

        return instance;
    }

    private AppSettings() {
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setAuthenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }
}
