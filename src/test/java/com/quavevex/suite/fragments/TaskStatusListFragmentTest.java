package com.quavevex.suite.fragments;

import android.app.Application;
import android.os.Looper;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wifi.ui.WifiActionRecorder;
import com.zenrivio.wifi.util.WifiActionRecord;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.FragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The open-issues list as a fragment in its host. */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusListFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Counts the Wi-Fi record changes the list hears. */
    public static class CountingList extends TaskStatusListFragment {
        int heard;

        @Override
        public void onSavedListChanged() {
            heard++;
        }
    }

    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    /** Once its view is gone the list no longer hears the Wi-Fi records change. */
    @Test
    public void aRemovedListStopsListening() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CountingList list = new CountingList();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        WifiActionRecord record = new WifiActionRecord();
        record.ssid = "CafeFree";
        WifiActionRecorder.getInstance(app).save(record);
        assertEquals(0, list.heard);
    }
}
