// Stand-in for the hybrid web-view framework's client for newer devices: the same as CordovaWebViewClient here.
package org.apache.cordova;

public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {

    public IceCreamCordovaWebViewClient(CordovaActivity activity, CordovaWebView view) {
        super(activity, view);
    }
}
