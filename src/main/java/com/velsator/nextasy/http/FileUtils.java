/*
 * Provides three static helpers that never throw: downloadResource fetches a url with HTTP GET
 * into an HttpResult, readStream turns a stream into text, and deleteRecursively removes a file
 * tree. Before the request, downloadResource escapes spaces in the last path segment and hands any
 * query string to UrlUtils.encodeUrl. It then reads the body and unzips it when the response says
 * gzip. Failures are logged and show up as null data, a null string or false.
 */
package com.velsator.nextasy.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.cordova.LOG;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileUtils {

    public static String TAG = "FileUtils";

    /**
     * If the request fails before a response arrives, the returned HttpResult keeps status code -1
     * and null data; an empty body also gives null data.
     */
    public static HttpResult downloadResource(String url) {

        HttpResult result = new HttpResult();
        InputStream in = null;
        ByteArrayOutputStream out = null;

        BasicHttpParams httpParameters = new BasicHttpParams();

        try {

            int posA = url.indexOf("?");

            if (posA >= 0) {

                posA++; /* move to the begin of query string*/

                /* not encoded parameters */

                int posB = url.lastIndexOf("/", posA) + 1;

                if (posB > 0) {

                    String name = url.substring(posB, posA - 1).replace(" ", "%20");

                    url = url.substring(0, posB) + name +
                            "?" + UrlUtils.encodeUrl(url.substring(posA));

                }
            } else {

                /* not encoded parameters */

                int posB = url.lastIndexOf("/") + 1;

                // Without a query, only spaces in the last segment are replaced; a url with no '/'
                // is left unchanged.
                if (posB > 0) {
                    String name = url.substring(posB).replace(" ", "%20");
                    url = url.substring(0, posB) + name;
                }
            }

            HttpGet httpGet = new HttpGet(url);

            // Asks the server for a gzip body; the flag worked out below decides whether the
            // stream is unzipped.
            httpGet.addHeader("Accept-Encoding", "gzip");

            // The read timeout and the connect timeout are both 30000 ms.
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpResponse httpResponse = httpClient.execute(httpGet);

            Header contentEncoding = httpResponse.getEntity().getContentEncoding();

            String encodedValue = null;

            if (contentEncoding != null) {

                encodedValue = contentEncoding.getValue();
            }

            // When the entity reports no encoding, the Content-Encoding header set on the request
            // object is tried instead.
            if ((encodedValue == null) || (encodedValue.trim().equals(""))) {

                Header[] encodings = httpGet.getHeaders("Content-Encoding");

                if ((encodings != null) && (encodings.length > 0) && (encodings[0] != null)) {

                    encodedValue = encodings[0].getValue();
                }
            }

            boolean isGzip = false;

            if ((encodedValue != null) && (encodedValue.trim().equals("gzip"))) {
                isGzip = true;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            LOG.d(TAG, "Resource downloaded: " + statusCode);

            result.setStatusCode(statusCode);

            String mimeType = null;

            if (httpResponse.getEntity().getContentType() != null) {

                mimeType = httpResponse.getEntity().getContentType().getValue();
            }

            LOG.d(TAG, "Resource mimetype: " + mimeType);

            result.setMimeType(mimeType);

            in = httpResponse.getEntity().getContent();
            out = new ByteArrayOutputStream();

            // Copies the body 256 bytes at a time until read returns 0 or less.
            byte[] buffer = new byte[256];
            int count = 0;

            if (isGzip) {

                GZIPInputStream gzin = new GZIPInputStream(in);
                while ((count = gzin.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, count);
                }
            } else {
                while ((count = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, count);
                }
            }

            out.flush();
            byte[] body = out.toByteArray();

            LOG.d(TAG, "file " + url + " downloaded!");

            // An empty body is stored as null, so HttpResult.isSuccess reports false for it.
            if (body.length == 0) {
                body = null;
            }

            result.setData(body);

        } catch (Exception ex) {
            LOG.d(TAG, "Error downloading resource " + url + ": " +
                    ex.getMessage(), ex);

        } finally {

            // Errors while closing are ignored, so they cannot replace the result already built.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * Reads lines with the platform default charset and appends a newline after each, so the text
     * ends in a newline unless the stream is empty, and "\r\n" endings become "\n". Returns null
     * if reading fails.
     */
    public static String readStream(InputStream in) {

        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {

            reader = new BufferedReader(new InputStreamReader(in));

            String line = "";

            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

        } catch (Exception ex) {

            LOG.d(TAG, "Exception reading inputstream: " + ex.getMessage(), ex);

            return null;

        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
        }

        return builder.toString();
    }

    /**
     * Deletes depth first, children before their directory. It returns false at the first child
     * that cannot be deleted and leaves the rest in place; a path that does not exist counts as
     * deleted and returns true.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {

        if (fileOrDirectory.exists()) {

            File[] files = fileOrDirectory.listFiles();

            // listFiles gives null for a plain file, so a file skips the loop and is deleted
            // directly.
            if (files != null) {

                for (int i = 0; i < files.length; i++) {

                    File child = files[i];

                    if (child.isDirectory()) {

                        if (!deleteRecursively(child))
                            return false;

                    } else {
                        if (!child.delete())
                            return false;
                    }
                }
            }

            return fileOrDirectory.delete();

        } else {
            return true;
        }
    }
}
