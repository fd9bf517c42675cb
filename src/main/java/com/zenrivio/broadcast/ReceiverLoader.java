package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the receivers listed in res/xml/runtime_receivers.xml:
 * {@code <receivers><receiver class="a.B"><action name="x"/></receiver></receivers>}, each action
 * one filter. With no such file there are none.
 */
public class ReceiverLoader {

    public List<ReceiverInfo> loadReceivers(Context context) {
        List<ReceiverInfo> list = new ArrayList<ReceiverInfo>();
        int id = context.getResources().getIdentifier("runtime_receivers", "xml", context.getPackageName());
        if (id == 0) {
            return list;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            ReceiverInfo current = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("receiver".equals(parser.getName())) {
                    current = new ReceiverInfo((BroadcastReceiver) context.getClassLoader()
                            .loadClass(parser.getAttributeValue(null, "class")).newInstance());
                    list.add(current);
                } else if ("action".equals(parser.getName()) && current != null) {
                    current.filters.add(new IntentFilter(parser.getAttributeValue(null, "name")));
                }
            }
        } catch (Exception e) {
            // a broken entry ends the list read so far
        } finally {
            parser.close();
        }
        return list;
    }
}
