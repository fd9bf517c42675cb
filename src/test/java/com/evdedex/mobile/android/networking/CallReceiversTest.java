package com.evdedex.mobile.android.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallReceiversTest
{
    /** A call made during the visit is reported once; its duration only after that, and only once. */
    @Test
    public void callDuringTheVisitIsReportedWithItsDuration()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
        Robolectric.buildActivity(Activity.class).setup();
        LPMobileVisit visit = VisitService.getCurrentVisit();
        visit.setCallDeflectionReported(false);
        visit.setCallDeflectionDurationReported(false);

        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(visit.isCallDeflectionDurationReported());

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visit.isCallDeflectionReported());
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(visit.isCallDeflectionDurationReported());
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(visit.isCallDeflectionDurationReported());
    }

    /** A deflected call of a minute and a half is reported with all 90 seconds (its clock runs on the test's). */
    @Test
    @Config(instrumentedPackages = "com.evdedex.mobile.android.networking.CallDurationReceiver")
    public void longCallIsReportedWithItsWholeDuration() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
        Robolectric.buildActivity(Activity.class).setup();
        VisitService.getCurrentVisit().setCallDeflectionReported(true);
        VisitService.getCurrentVisit().setCallDeflectionDurationReported(false);

        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);

        // no visit service runs here, so the reported variable waits for it
        Field waiting = VisitService.class.getDeclaredField("extrasToMerge");
        waiting.setAccessible(true);
        assertEquals(90L, ((Map<?, ?>) waiting.get(null)).get("CALL_DURATION"));
    }

    private static void phoneState(Application app, String state)
    {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
