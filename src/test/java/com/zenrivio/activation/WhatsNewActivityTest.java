/*
 * Checks what the what's-new list shows. shown() builds a new activity and copies every adapter
 * item of the features list into an array. The expected rows come from the same string-array
 * resource the screen uses. With the default misc config, all N titles appear and the second
 * description starts with the configured product name. After init_scan_download_app_only is
 * committed as false, a rebuilt screen shows N-1 rows starting with titles[1], so the first entry
 * is the one dropped.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.widget.ListView;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so the onboarding flags are already stored when any screen is built.
     */
    @Before
    public void onboarded() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
    }

    private FeatureInfo[] shown() {
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.features_list);
        // The array is sized from the adapter count, so an empty list yields an empty array rather
        // than failing here.
        FeatureInfo[] features = new FeatureInfo[list.getAdapter().getCount()];
        for (int i = 0; i < features.length; i++) {
            features[i] = (FeatureInfo) list.getAdapter().getItem(i);
        }
        return features;
    }

    @Test
    public void listsTheNewFeaturesWithTheProductNameAndHidesTheInitialScanWhenTheBuildScansOnlyOnDemand() {
        String[] titles = context.getResources().getStringArray(R.array.whats_new_page_feature_title);
        FeatureInfo[] all = shown();
        assertEquals(titles.length, all.length);
        assertEquals(titles[0], all[0].title);
        assertTrue(all[1].description.startsWith(String.valueOf(ProductConfig.getString(context, "product_name"))));

        // The flag is committed before the second shown() call, and only the newly built activity
        // from that call is checked against the changed value.
        ConfigFile misc = (ConfigFile) new ConfigStorage(context).getStorage("global.misc");
        misc.transaction().putBoolean("init_scan_download_app_only", false).commit();
        FeatureInfo[] some = shown();
        assertEquals(titles.length - 1, some.length);
        assertEquals(titles[1], some[0].title);
    }
}
