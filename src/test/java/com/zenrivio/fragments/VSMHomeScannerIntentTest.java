package com.zenrivio.fragments;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The security screen asked to scan (IS_SCAN_NEEDED) sets off its home scanner. Its own class: the threat store outlives a test method. */
@RunWith(RobolectricTestRunner.class)
public class VSMHomeScannerIntentTest {

    /** The screen opened to scan (the threat list's "Scan again" opens it so) starts the scan itself. */
    @Test
    public void theScreenOpenedToScanScans() throws Exception {
        Application app = VSMHomeScannerFragmentTest.licensedWithABadApp();
        Intent scan = new Intent(app, MainActivity.class).putExtra("IS_SCAN_NEEDED", true);
        Robolectric.buildActivity(MainActivity.class, scan).setup();
        long end = System.currentTimeMillis() + 60000;
        while (ThreatManagerImpl.getInstance(app).getAllInfectedObjList().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Collections.singletonList("app://com.example.bad"),
                ThreatManagerImpl.getInstance(app).getAllInfectedObjList());
    }
}
