package com.velsator.nextasy.net;

import java.util.Map;

/**
 * Callbacks for one request, each given the request's url and params.
 */
public interface HttpListener {

    public abstract void onError(String url, Exception error, Map params);

    public abstract void onFinish(String url, Map params);

    public abstract void onResponse(String url, Map params,
                                    byte[] data, int statusCode);

    public abstract void onSuccess(String url, Map params);
}
