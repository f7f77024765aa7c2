package com.velsator.nextasy.net;

import java.util.Map;

/**
 * Callbacks for one request, each tagged with the request id.
 */
public interface HttpListener {

    public abstract void onError(String requestId, Exception error, Map headers);

    public abstract void onStart(String requestId, Map headers);

    public abstract void onResponse(String requestId, Map headers,
                                    byte[] data, int statusCode);

    public abstract void onSuccess(String requestId, Map headers);
}
