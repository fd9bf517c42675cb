/*
 * Parses the attributes XML resource into a static map from set name to attribute map, then
 * answers each lookup with ComponentAttributes over a copy of the named set. load is synchronized
 * and caches whatever it produced, including an empty map when the resource is missing, so the
 * resource is read at most once.
 */
package com.zenrivio.android.attributes;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads attribute sets from res/xml/attributes.xml:
 * {@code <attributes><set name="isg.csp"><attr name="sd_url" value="..."/></set></attributes>}.
 * A set that is not there is empty, so callers get their defaults.
 */
public class AttributeReader implements AttributeStore {
    private static Map<String, Map<String, String>> sSets;

    private final Context mContext;

    public AttributeReader(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public ComponentAttributes getAttributes(String name) {
        Map<String, String> set = load(mContext).get(name);
        // The copy keeps caller changes out of the cache; an unknown name gives null, which
        // ComponentAttributes turns into an empty set.
        return new ComponentAttributes(null == set ? null : new HashMap<String, String>(set));
    }

    private static synchronized Map<String, Map<String, String>> load(Context context) {
        if (null != sSets) {
            return sSets;
        }
        Map<String, Map<String, String>> sets = new HashMap<String, Map<String, String>>();
        // getIdentifier returns 0 when the app has no such resource.
        int id = context.getResources().getIdentifier("attributes", "xml", context.getPackageName());
        if (0 != id) {
            XmlResourceParser parser = context.getResources().getXml(id);
            try {
                Map<String, String> current = null;
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // A repeated set name replaces the earlier set; current is not cleared at a
                    // set's end tag, and attr tags before the first set are ignored.
                    if ("set".equals(parser.getName())) {
                        current = new HashMap<String, String>();
                        sets.put(parser.getAttributeValue(null, "name"), current);
                    } else if ("attr".equals(parser.getName()) && null != current) {
                        // A repeated attr name keeps the last value.
                        current.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                    }
                }
            } catch (Exception e) {
                // A broken file leaves the sets read so far.
            } finally {
                parser.close();
            }
        }
        sSets = sets;
        return sets;
    }
}
