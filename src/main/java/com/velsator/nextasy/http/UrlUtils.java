package com.velsator.nextasy.http;

import android.net.Uri;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.cordova.LOG;

/**
 * Provides static url helpers: getQueryKeys lists the decoded parameter names of a Uri, and
 * splitQueryParam cuts one name=value pair. encodeUrl percent-encodes the file name and the
 * parameter values of a url, using splitQueryParam for each pair.
 */
public class UrlUtils {

    public static String TAG = "UrlUtils";

    /**
     * Throws UnsupportedOperationException for an opaque uri. For the query "a=1&b&a=2" it returns
     * the set {a, b}: names keep the order they first appear in, repeats collapse, and the set
     * cannot be modified.
     */
    public static Set getQueryKeys(Uri uri) {

        if (uri.isOpaque())
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");

        String query = uri.getEncodedQuery();

        if (query == null) {
            return Collections.emptySet();
        }

        Set names = new LinkedHashSet();
        int start = 0;

        do {

            int next = query.indexOf('&', start);

            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);

            // If the '=' comes after the next '&', or there is none, this pair has no value, so
            // the whole pair up to the '&' is the name.
            if ((separator > end) || (separator == -1)) {
                separator = end;
            }

            String encodedName = query.substring(start, separator);
            names.add(Uri.decode(encodedName));

            start = end + 1;

        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }

    /* Operations */

    public static String[] splitQueryParam(String queryParam) {

        // Splits at the first '=', so "a=b=c" gives ["a", "b=c"] and "flag" gives ["flag", ""].
        // The array always has two entries.
        String[] values = new String[2];

        if (queryParam.contains("=")) {

            values[0] = queryParam.substring(0, queryParam.indexOf("="));
            values[1] = queryParam.substring(queryParam.indexOf("=") + 1);

        } else {

            values[0] = queryParam;
            values[1] = "";
        }

        return values;
    }

    public static String encodeUrl(String url) {

        String tmpUrl = null;

        if ((url == null) || (url.length() == 0))
            return tmpUrl;

        try {

            int posA = -1;
            String queryString = "";

            int posQ = url.indexOf("?");

            if (posQ >= 0) {

                posQ++; /* move to the begin of query string*/

                /* not encoded parameters */

                posA = url.lastIndexOf("/", posQ) + 1;

            } else {

                // Without a '?', the last segment is encoded only if the last '/' comes before the
                // first '&'. With no '&' at all, posC is -1, so the url is returned unchanged.
                int posB = url.lastIndexOf("/");
                int posC = url.indexOf("&");

                if (posB < posC) {
                    posA = url.lastIndexOf("/") + 1;
                }
            }

            tmpUrl = url;

            if (posA > 0) {

                if (posQ > 0) {

                    queryString = url.substring(posQ);
                    String fileName = url.substring(posA, posQ - 1);

                    // A name that already contains '%' is taken as encoded and left as it is, as
                    // the values below are.
                    String encoded = fileName;
                    if (!fileName.contains("%")) {
                        encoded = URLEncoder.encode(fileName, "UTF-8");
                        // URLEncoder writes spaces as '+', and this replaces them with %20 for the
                        // path part.
                        encoded = encoded.replace("+", "%20");
                    }

                    tmpUrl = tmpUrl.substring(0, posA) + encoded + "?";

                } else {

                    String encoded = URLEncoder.encode(url.substring(posA), "UTF-8");
                    encoded = encoded.replace("+", "%20");

                    tmpUrl = url.substring(0, posA) + encoded;
                }
            }

            if (!(queryString.equals(""))) {

                /* encode parameters */

                String[] parameters = queryString.trim().split("&");
                StringBuffer tmpBuffer = new StringBuffer(tmpUrl);

                for (int i = 0; i < parameters.length; i++) {

                    if (i > 0)
                        tmpBuffer.append('&');

                    String[] parameterValues = UrlUtils.splitQueryParam(parameters[i]);

                    if (parameterValues.length == 1) {

                        tmpBuffer.append(parameterValues[0]).append('=').append("");

                    } else if (parameterValues.length == 2) {

                        // A value that already contains '%' is copied as it is, so it is not
                        // encoded twice.
                        if (parameterValues[1].contains("%")) {
                            tmpBuffer.append(parameterValues[0]).append('=').append(parameterValues[1]);
                        } else {
                            tmpBuffer.append(parameterValues[0]).append('=')
                                    .append(URLEncoder.encode(parameterValues[1], "UTF-8"));
                        }
                    }
                }

                tmpUrl = tmpBuffer.toString();
            }

        } catch (Exception ex) {

            String message = "Exception: " + ex.getMessage();

            LOG.d(TAG, message, ex);

            tmpUrl = null;
        }

        return tmpUrl;
    }
}
