/*
 * Walks the XML resource as a pull-parser event stream and builds receivers from three tags. A
 * receiver tag starts a new receiver instance and filter list, a filter tag starts an IntentFilter
 * added to that list, and an action tag adds an action to the latest filter. A receiver's info is
 * added when its end tag is reached. Any failure stops the walk and is logged, and the receivers
 * completed so far are returned.
 */
package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.resources.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the receivers that system broadcasts reach only when registered at runtime
 * (res/xml/system_broadcast_receivers.xml: receiver class, its filters' actions and data scheme)
 * and creates each receiver.
 */
public class ReceiverLoader {
    private static final String TAG = "ReceiverLoader";

    public List<ReceiverInfo> loadReceivers(Context context) {
        List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.system_broadcast_receivers);
        try {
            // These hold the receiver, filter list and filter being built. They carry over between
            // events, so the tags must nest receiver, then filter, then action.
            BroadcastReceiver receiver = null;
            List<IntentFilter> filters = null;
            IntentFilter filter = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("receiver".equals(tag)) {
                        // The receiver class needs a no-argument constructor. A missing class or a
                        // failed cast throws and ends the whole load.
                        receiver = (BroadcastReceiver) Class.forName(parser.getAttributeValue(null, "class"))
                                .getDeclaredConstructor().newInstance();
                        filters = new ArrayList<IntentFilter>();
                    } else if ("filter".equals(tag)) {
                        filter = new IntentFilter();
                        String scheme = parser.getAttributeValue(null, "scheme");
                        // A filter with a scheme matches only data URIs of that scheme; without
                        // one, it matches intents that carry no data.
                        if (null != scheme) {
                            filter.addDataScheme(scheme);
                        }
                        filters.add(filter);
                    } else if ("action".equals(tag)) {
                        filter.addAction(parser.getAttributeValue(null, "name"));
                    }
                } else if (event == XmlPullParser.END_TAG && "receiver".equals(parser.getName())) {
                    receivers.add(new ReceiverInfo(receiver, filters));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Receivers not loaded", e);
        } finally {
            // The parser is closed on success and failure alike.
            parser.close();
        }
        return receivers;
    }
}
