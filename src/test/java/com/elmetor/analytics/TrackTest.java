/*
 * Checks that Track holds hits finished before initialize and sends them on it, and that later
 * hits pass through data sets and hashing before broadcast. The JSON configuration names Capture
 * as the broadcaster and Country as a data set by class name. The library builds them itself
 * through their (Context, IConfiguration) constructors. Capture copies every hit into the static
 * SENT list, which the test searches.
 */
package com.elmetor.analytics;

import android.content.Context;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.enrichment.datasets.DataSet;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.configuration.IConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * Static, because the library creates its own Capture. It is shared with any other hits in the
     * process, so the test clears it first and looks hits up by name.
     */
    static final List<Map<String, String>> SENT = new ArrayList<>();

    public static class Capture implements IBroadcaster {
        public Capture(Context context, IConfiguration configuration) {
        }

        @Override
        public void broadcast(ITrackingItem item) {
            // Keeps a copy of the hit's data map.
            SENT.add(new HashMap<>(item.getData()));
        }
    }

    public static class Country extends DataSet {
        public Country(Context context, IConfiguration configuration) {
            super(context, configuration);
        }

        @Override
        protected Map<String, String> prepareData() {
            // Reads "country" from this data set's own configuration entry, which is "US" here.
            return Collections.singletonMap("Device_Country", configuration.getValue("country"));
        }
    }

    /**
     * A hit finished before initialisation is sent by it; later ones are enriched, hashed and
     * carry the cached attributes. (Other tests' hits may be queued too, so hits are found by name.)
     */
    @Test
    public void hitsAreQueuedEnrichedHashedAndCarryCachedAttributes() throws Exception {
        SENT.clear();
        Track.screen("splash").finish();
        // Nothing may be broadcast before initialization.
        assertEquals(0, SENT.size());

        Track.initialize(RuntimeEnvironment.getApplication(), new JsonConfigurationManager(
                "{\"hashKeys\":\"Product_AccountId\",\"broadcaster\":{\"class\":\"" + Capture.class.getName() + "\"},"
                        + "\"datasets\":[{\"name\":\"DefaultDataSet\",\"class\":\"" + Country.class.getName() + "\",\"country\":\"US\"}]}"));
        assertNotNull(sent("screen_view_splash"));

        // Naming DefaultDataSet brings in Country's field. The empty value is dropped, and the
        // field listed in hashKeys arrives as a 64-character hash.
        Track.userAttribute().dataSet("DefaultDataSet").add("Product_AccountId", "Abc").add("empty", "").finish();
        // The attribute hit is read as the last one sent, straight after finish.
        Map<String, String> hit = SENT.get(SENT.size() - 1);
        assertEquals("User_Attribute", hit.get("hit_type"));
        assertEquals("US", hit.get("Device_Country"));
        assertEquals(64, hit.get("Product_AccountId").length());
        assertFalse(hit.containsKey("empty"));

        Track.screen("dashboard").finish();
        Map<String, String> screen = sent("screen_view_dashboard");
        assertEquals("Screen", screen.get("hit_type"));
        // The screen hit carries the same hashed account id, cached from the attribute hit, but
        // not the country that came with the data set.
        assertEquals(hit.get("Product_AccountId"), screen.get("Product_AccountId"));
        assertNull(screen.get("Device_Country"));
    }

    /**
     * Returns the first hit whose hit_event_id matches, or null.
     */
    private static Map<String, String> sent(String name) {
        for (Map<String, String> hit : SENT) {
            if (name.equals(hit.get("hit_event_id"))) {
                return hit;
            }
        }
        return null;
    }
}
