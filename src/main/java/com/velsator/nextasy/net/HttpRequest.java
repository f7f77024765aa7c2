package com.velsator.nextasy.net;

import java.util.Map;

import org.apache.cordova.LOG;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * One exchange with a server: start builds the request, perform sends it and keeps the answer, finish
 * tells the listener, always with the same params map.
 */
class HttpRequest {

    public static String TAG = "HttpRequest";

    private final String url;
    private final HttpListener listener;
    private final Map params;

    /**
     * Null until start builds it; perform is skipped whenever start recorded an error.
     */
    private HttpRequestBase request = null;
    /**
     * Stays -1 unless a response arrives.
     */
    private int statusCode = -1;
    private byte[] body = null;
    private Exception error = null;

    HttpRequest(String url, HttpListener listener, Map params) {
        this.url = url;
        this.listener = listener;
        this.params = params;
    }

    /**
     * Builds the request from params: HTTP_METHOD (GET when absent), HTTP_POST_DATA, CONTENT_TYPE_HEADER,
     * ACCEPT_HEADER and SESSIONID_HEADER.
     */
    void start() {
        try {
            // Compared by reference, so only the HttpMethod.POST constant itself selects POST;
            // anything else, an absent value included, sends GET.
            if (params.get("HTTP_METHOD") == HttpMethod.POST) {
                HttpPost post = new HttpPost(url);
                String data = (String) params.get("HTTP_POST_DATA");
                if (data != null) {
                    post.setEntity(new StringEntity(data, "UTF-8"));
                }
                request = post;
            } else {
                request = new HttpGet(url);
            }
            if (params.get("CONTENT_TYPE_HEADER") != null) {
                request.addHeader("Content-Type", (String) params.get("CONTENT_TYPE_HEADER"));
            }
            if (params.get("ACCEPT_HEADER") != null) {
                request.addHeader("Accept", (String) params.get("ACCEPT_HEADER"));
            }
            if (params.get("SESSIONID_HEADER") != null) {
                // The header is sent under the literal name SESSIONID_HEADER, the same as the
                // params key.
                request.addHeader("SESSIONID_HEADER", (String) params.get("SESSIONID_HEADER"));
            }
        } catch (Exception ex) {
            // Kept instead of thrown: perform then sends nothing and finish reports onError.
            error = ex;
        }
    }

    /**
     * Sends the request and keeps the status and the body, or the exception.
     */
    void perform() {
        if (error != null) {
            return;
        }
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Both limits are in milliseconds: 30 seconds to connect and 30 seconds waiting for
            // data.
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);

            HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
            // Error statuses such as 404 are returned here, not thrown, so they still reach
            // onSuccess and onResponse.
            statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A response without an entity gives an empty array, so onResponse gets a non-null
            // body.
            body = (entity == null) ? new byte[0] : EntityUtils.toByteArray(entity);

            LOG.d(TAG, "Response " + statusCode + " from " + url);
        } catch (Exception ex) {
            LOG.d(TAG, "Exception calling " + url + ": " + ex.getMessage(), ex);
            error = ex;
        }
    }

    /**
     * After an exception only onError; else onSuccess, onResponse and, as the end of the exchange, onFinish.
     */
    void finish() {
        if (error != null) {
            listener.onError(url, error, params);
            return;
        }
        listener.onSuccess(url, params);
        listener.onResponse(url, params, body, statusCode);
        listener.onFinish(url, params);
    }
}
