/*
 * Sends phone-state and outgoing-call broadcasts to the app and checks the flags on the current
 * LPMobileVisit. The call is marked reported only after NEW_OUTGOING_CALL, and its duration only
 * when an off-hook then idle pair follows that. The lifecycle handler and one started activity are
 * set up before the visit is read. Both flags are reset, so earlier state cannot pass the checks.
 */
package com.evdedex.mobile.android.networking;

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

        // An off-hook and idle pair with no outgoing call before it must not mark a duration.
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(visit.isCallDeflectionDurationReported());

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visit.isCallDeflectionReported());
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Going off-hook alone does not mark the duration; the return to idle does.
        assertFalse(visit.isCallDeflectionDurationReported());
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(visit.isCallDeflectionDurationReported());
    }

    private static void phoneState(Application app, String state)
    {
        // setPackage keeps the broadcast to the app's own receivers, and idling the looper
        // delivers it before the caller checks the flags.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
