package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The subscription screen the buy notification opens, the licence page it links to, and the web
 * checkout it starts for payment method 1 (a page that cannot be read grants nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theBuyNotificationOpensTheSubscriptionScreenWhoseWebCheckoutGrantsNoLicenceForAnUnreadablePage() {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.ODT_PAYMENT_METHOD, "1");
        int licence = ConfigManager.getInstance(app).getLicenseTypeSafe();
        Intent buy = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_BUY.getIntentObj(app);
        assertEquals(PaymentActivity.class.getName(),
                buy.resolveActivity(app.getPackageManager()).getClassName());
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, buy).setup().get();
        assertTrue(text(screen, R.id.statusText).endsWith("Inactive"));

        Intent checkout = shadowOf(screen).getNextStartedActivity();
        assertEquals(EbizPaymentActivity.class.getName(),
                checkout.resolveActivity(app.getPackageManager()).getClassName());
        EbizPaymentActivity web = Robolectric.buildActivity(EbizPaymentActivity.class, checkout).setup().get();
        web.new JavascriptBridge(web).EbizSubscriptionSync("not a subscription");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ws_ebiz_sub_sync_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(licence, ConfigManager.getInstance(app).getLicenseTypeSafe());
    }

    @Test
    public void aRegisteredLicenceShowsItsDaysLeftAndTheOtherDevicesLinkOpensTheLicencePage() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).setLicenseInfo(3, now + 40L * 86400000L - 60000L, now, false);
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class,
                QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntentObj(app)).setup().get();
        assertTrue(text(screen, R.id.statusText).endsWith("Active"));
        assertEquals("Days left: 40", text(screen, R.id.daysText));

        screen.findViewById(R.id.protect_other_devices).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuaveVexIntents.LICENSE_INFO_PAGE.toString(), info.getAction());
        LicenseInfoPage page = Robolectric.buildActivity(LicenseInfoPage.class, info).setup().get();
        assertEquals("Your subscription has 1 licences", text(page, R.id.title_main));
    }

    @Test
    public void anExpiredLicenceIsShownAsExpiredWithNoDaysLeft() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
        ConfigManager.getInstance(app).setLicenseInfo(2, System.currentTimeMillis() - 86400000L, 0L, false);
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class,
                QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntentObj(app)).setup().get();
        assertTrue(text(screen, R.id.statusText).endsWith("Expired"));
        assertEquals("", text(screen, R.id.daysText));
    }
}
