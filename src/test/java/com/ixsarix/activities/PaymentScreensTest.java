package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The flex plans screen and the upsell panel, opened by their actions on a device with no paid
 * licence: their buy buttons lead to the web checkout (which grants nothing) and key entry is
 * offered only while a paid licence runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConfigManager config = ConfigManager.getInstance(app);

    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        config.setConfig(ConfigManager.Configuration.ODT_PAYMENT_METHOD, "1");
        config.setConfig(ConfigManager.Configuration.PAYMENT_ENABLED, "true");
        config.setConfig(ConfigManager.Configuration.SUB_KEY_ENABLED, "true");
    }

    private PaymentActivityFlex flex() {
        Intent open = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_FLEX.getIntentObj(app);
        assertEquals(PaymentActivityFlex.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
        return Robolectric.buildActivity(PaymentActivityFlex.class, open).setup().get();
    }

    private void assertWebCheckout(Intent started, int licence) {
        assertEquals(EbizPaymentActivity.class.getName(), started.resolveActivity(app.getPackageManager()).getClassName());
        assertEquals(licence, config.getLicenseTypeSafe());
    }

    @Test
    public void theFlexScreenOfAnUnpaidDeviceOffersNoKeyEntryAndItsBuyOpensTheWebCheckout() {
        int licence = config.getLicenseTypeSafe();
        PaymentActivityFlex screen = flex();
        assertTrue(((TextView) screen.findViewById(R.id.title_main)).getText().toString().startsWith("Choose a plan"));
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.footer_info_container)).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.enter_subscription_key1_Pane).getVisibility());
        screen.findViewById(R.id.buyNow1).performClick();
        assertWebCheckout(shadowOf(app).getNextStartedActivity(), licence);
    }

    @Test
    public void keyEntryShowsWhileAPaidLicenceRunsAndGoesWhenItHasRunOut() {
        long now = System.currentTimeMillis();
        config.setLicenseInfo(3, now - 86400000L, now - 2 * 86400000L, false);
        assertEquals(View.GONE, flex().findViewById(R.id.enter_subscription_key2_Pane).getVisibility());
        config.setLicenseInfo(3, now + 86400000L, now, false);
        assertEquals(View.VISIBLE, flex().findViewById(R.id.enter_subscription_key2_Pane).getVisibility());
    }

    @Test
    public void theUpsellPanelOfAnUnpaidDeviceListsNoFeaturesAndItsBuyOpensTheWebCheckout() {
        config.setConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS, "true");
        int licence = config.getLicenseTypeSafe();
        Intent open = QuaveVexIntents.SHOW_UPSELL_PANEL.getIntentObj(app);
        assertEquals(UpsellPanelActivity.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
        UpsellPanelActivity panel = Robolectric.buildActivity(UpsellPanelActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.upsell_screen_description),
                ((TextView) panel.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, panel.findViewById(R.id.featuresPane).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.buyNowBottom).getVisibility());
        panel.findViewById(R.id.buyNowTop).performClick();
        assertWebCheckout(shadowOf(panel).getNextStartedActivity(), licence);
    }
}
