package com.velsator.nextasy.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable holder for one resource's url, mime type, last-modified and expiry dates, and a
 * from-cache flag. Every value is null or false until it is set.
 */
public class ResourceInfo implements Serializable {

    private String url = null;
    private String mimeType = null;
    /**
     * The Date objects are stored and returned by reference, so a caller who changes one changes
     * what this object holds.
     */
    private Date lastModified = null;
    private Date expires = null;

    private boolean fromCache = false;

    public ResourceInfo() {}

    public Date getLastModified() {
        return lastModified;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public Date getExpires() {
        return expires;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }
}
