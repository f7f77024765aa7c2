// Stand-in for the hybrid web-view framework's reading of res/xml/config.xml: the launch page and the plugin services.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Only content, feature and param tags are read here; the framework's own parser also reads
 * preference tags, which this stub passes over.
 */
class Config {

    String contentSrc = "index.html";
    final Map<String, String> services = new HashMap<String, String>();

    Config(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            LOG.i("Config", "res/xml/config.xml missing");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                String node = xml.getName();
                if (node.equals("content")) {
                    contentSrc = xml.getAttributeValue(null, "src");
                } else if (node.equals("feature")) {
                    feature = xml.getAttributeValue(null, "name");
                } else if (node.equals("param") && feature != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    services.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            LOG.e("Config", "Cannot read config.xml", e);
        } finally {
            xml.close();
        }
    }
}
