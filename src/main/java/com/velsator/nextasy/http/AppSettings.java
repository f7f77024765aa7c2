package com.velsator.nextasy.http;

/**
 * Process-wide holder of base URLs; each one is null until it is set.
 */
public class AppSettings {

    private static AppSettings instance = null;

    private String serverUrl = null;
    private String mediaUrl = null;
    private String tileUrl = null;
    private String dataUrl = null;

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

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setTileUrl(String tileUrl) {
        this.tileUrl = tileUrl;
    }

    public String getTileUrl() {
        return tileUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }
}
