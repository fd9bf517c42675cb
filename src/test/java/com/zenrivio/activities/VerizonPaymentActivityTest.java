package com.zenrivio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The carrier's licence status screen: an unpaid line is shown as free and offered the catalog; a
 * licence change redraws the status through its observer, even while the screen is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class VerizonPaymentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ConfigManager.getInstance(app).setLicenseInfo(2, System.currentTimeMillis() - 86400000L, 0L, false);
    }

    private ActivityController<VerizonPaymentActivity> open() {
        Intent intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntentObj(app);
        assertEquals(VerizonPaymentActivity.class.getName(),
                intent.resolveActivity(app.getPackageManager()).getClassName());
        return Robolectric.buildActivity(VerizonPaymentActivity.class, intent).setup();
    }

    private String status(VerizonPaymentActivity screen) {
        return ((TextView) screen.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void anUnpaidLineIsShownAsFreeAndItsBuyButtonOpensTheCatalog() {
        VerizonPaymentActivity screen = open().get();
        assertEquals("Status: Free", status(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.typeText).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buyNowPaneBottom).getVisibility());

        screen.findViewById(R.id.buyNowBottom).performClick();
        assertEquals(QuaveVexIntents.POST_REGISTRATION_ACTIVITY.toString(),
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void aLicenceChangeRedrawsTheStatusThroughTheObserverWhileTheScreenIsStopped() {
        ActivityController<VerizonPaymentActivity> controller = open();
        controller.pause().stop();
        ConfigManager.getInstance(app).setLicenseInfo(4, System.currentTimeMillis() + 86400000L, 0L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status: Full", status(controller.get()));
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.buyNowPaneBottom).getVisibility());
    }
}
