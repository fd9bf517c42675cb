package com.renratro.android.pss.report.networkusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;

import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;
import com.zenrivio.testing.StartedServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkUsageTest.AppTraffic.class)
public class NetworkUsageTest
{
    /** This app's traffic counters, as the system keeps them since boot. */
    @Implements(TrafficStats.class)
    public static class AppTraffic
    {
        static long received;
        static long transmitted;

        @Implementation
        protected static long getUidRxBytes(int uid)
        {
            return uid == android.os.Process.myUid() ? received : 0;
        }

        @Implementation
        protected static long getUidTxBytes(int uid)
        {
            return uid == android.os.Process.myUid() ? transmitted : 0;
        }
    }

    /** The configuration set here is not left to the tests that follow. */
    @After
    public void forgetConfiguration()
    {
        ConfigurationManager.getInstance().clearProviders();
    }

    /**
     * A network change counts each app's traffic since the last one to the network it went over:
     * the first run only takes the counters, later ones add the growth to Wi-Fi or mobile.
     */
    @Test
    public void trafficIsCountedToTheNetworkItWentOver()
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return key.equals("EnablePssReportsAndroid") ? Boolean.TRUE : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        AppTraffic.received = 1000;
        AppTraffic.transmitted = 100;
        networkChangesTo(app, connectivity, ConnectivityManager.TYPE_WIFI);
        NetworkUsageDatabase.UsageRecord record = record(app);
        assertEquals(1000, record.lastRxBytes);
        assertEquals(0, record.wifiBytesReceived);

        AppTraffic.received = 1500;
        AppTraffic.transmitted = 300;
        networkChangesTo(app, connectivity, ConnectivityManager.TYPE_MOBILE);
        AppTraffic.received = 1600;
        networkChangesTo(app, connectivity, ConnectivityManager.TYPE_MOBILE);
        record = record(app);
        assertEquals(500, record.wifiBytesReceived);
        assertEquals(200, record.wifiBytesTransmitted);
        assertEquals(100, record.mobileBytesReceived);
        assertEquals(0, record.otherBytesReceived);

        NetworkUsageReport report = new NetworkUsageReport();
        report.addUsageData(record);
        assertEquals(Long.valueOf(100), report.AppsUsageData.get(0).MobileBytesReceived);
        assertNull(report.AppsUsageData.get(0).MobileBytesTransmitted);
    }

    private static void networkChangesTo(Application app, ConnectivityManager connectivity, int type)
    {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(NetworkUsageService.class, StartedServices.next(app, NetworkUsageService.class)).create().handleIntent();
    }

    private static NetworkUsageDatabase.UsageRecord record(Application app)
    {
        NetworkUsageDatabase database = new NetworkUsageDatabase(app);
        database.open();
        try
        {
            return database.getUsageRecord(app.getPackageName());
        }
        finally
        {
            database.close();
        }
    }
}
