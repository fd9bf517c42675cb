package com.zenrivio.wifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifisecurity.resources.R;
import com.zenrivio.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SavedListActivityTest {

    /** Lets the list's background load finish; returns the list once it shows the given count. */
    private static ListView awaitList(Activity screen, int count) throws InterruptedException {
        ListView list = screen.findViewById(R.id.saved_list);
        Await.until(() -> list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void networkTrustedFromTheAlertIsListedAndRemovedWhenChecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        Bundle extraInfo = new Bundle();
        extraInfo.putString("detection_threat_type", WifiRisk.RiskType.OpenWifi.name());
        WifiPopUpManager.getInstance(app).show(OpenWiFiDetectionActivity.class, "Airport", "aa:bb:cc:dd:ee:07", extraInfo);
        Activity alert = Robolectric.buildActivity(OpenWiFiDetectionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        alert.findViewById(R.id.button_connect).performClick();
        assertTrue(alert.isFinishing());

        Activity screen = Robolectric.buildActivity(SavedListActivity.class).setup().get();
        ListView list = awaitList(screen, 1);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Airport", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.wifi_saved_action_connect), ((TextView) row.findViewById(R.id.summary)).getText().toString());

        android.view.View remove = screen.findViewById(R.id.btn_remove);
        assertEquals(false, remove.isEnabled());
        list.performItemClick(row, 0, 0);
        assertTrue(remove.isEnabled());
        remove.performClick();
        assertEquals(0, awaitList(screen, 0).getAdapter().getCount());
        assertEquals(0, WifiActionRecorder.getInstance(app).getAction("Airport"));
    }
}
