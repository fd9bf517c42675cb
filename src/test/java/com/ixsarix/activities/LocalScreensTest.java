package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.zenrivio.pinmanager.PinPanel;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Screens that work on the device alone: the features list ticks what the licence holds; the help
 * screen's rows follow the configuration; the forced upgrade cannot be closed (back restarts the
 * app) while the offered one can be put off; the subscription screen the buy notification opens, its
 * licence page, and the web checkout it starts for payment method 1 (an unreadable reply grants nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    private int lockMark() {
        LimitedFeaturesListActivity screen = Robolectric.buildActivity(LimitedFeaturesListActivity.class,
                QuaveVexIntents.SHOW_LIMITED_FEATURES.getIntentObj(app)).setup().get();
        ImageView mark = screen.findViewById(R.id.LockLayout).findViewById(R.id.FeatureImage);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockIsCrossedWithoutALicenceAndTickedWithOne() {
        assertEquals(R.drawable.ws_feature_cross, lockMark());
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        assertEquals(R.drawable.ws_feature_tick, lockMark());
    }

    private HelpAndContactActivity open() {
        return Robolectric.buildActivity(HelpAndContactActivity.class,
                QuaveVexIntents.HELP_CONTACT.getIntentObj(app)).setup().get();
    }

    @Test
    public void quickTourRowOpensTheTourOrTheMultiLicenceTourAndGoesWhenTheBrandingDropsIt() {
        HelpAndContactActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.rate_app_layout).getVisibility());
        screen.findViewById(R.id.quick_tour_layout).performClick();
        assertEquals(QuaveVexIntents.SHOW_QUICKTOUR.toString(), shadowOf(screen).getNextStartedActivity().getAction());

        ConfigManager.getInstance(app).setConfig("mls_enabled", "true");
        ConfigManager.getInstance(app).setConfig("quick_tour_disabled", "true");
        screen = open();
        screen.findViewById(R.id.quick_tour_layout).performClick();
        assertEquals(QuaveVexIntents.SHOW_MLS_QUICKTOUR.toString(), shadowOf(screen).getNextStartedActivity().getAction());

        ConfigManager.getInstance(app).setConfig("mls_enabled", "false");
        assertEquals(View.GONE, open().findViewById(R.id.quick_tour_layout).getVisibility());
    }

    private ActivityController<ForceUpgradeActivity> open(boolean forced) {
        Intent intent = QuaveVexIntents.FORCE_UPGRADE_ACTIVITY.getIntentObj(app).putExtra("force_upgrade", forced);
        return Robolectric.buildActivity(ForceUpgradeActivity.class, intent).setup();
    }

    @Test
    public void forcedUpgradeStaysAndBackRestartsTheAppWhileTheOfferedOneCloses() {
        ActivityController<ForceUpgradeActivity> forced = open(true);
        ForceUpgradeActivity screen = forced.get();
        assertEquals(app.getString(R.string.ws_force_upgrade_title),
                ((TextView) screen.findViewById(R.id.force_upgrade_title)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.force_upgrade_btn_close).getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(QuaveVexIntents.SHOW_SPLASH.toString(), shadowOf(app).getNextStartedActivity().getAction());
        forced.pause().stop();
        assertEquals(1, DataStorage.getInstance(app).getForceUpgradeCounter());

        ForceUpgradeActivity offered = open(false).get();
        offered.findViewById(R.id.force_upgrade_btn_close).performClick();
        assertTrue(offered.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offered).getResultCode());
    }

    @Test
    public void securityQuestionsAreAskedBehindThePinAndStoredForTheLockScreen() {
        SettingsStore.getInstance(app).putString("pin_hash", HashUtils.hash("123456"));
        ActivityController<SecurityQuestionActivity> refused = Robolectric.buildActivity(SecurityQuestionActivity.class,
                QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntentObj(app)).setup();
        Intent ask = shadowOf(refused.get()).getNextStartedActivityForResult().intent;
        assertEquals(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString(), ask.getAction());
        shadowOf(refused.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(refused.get().isFinishing());

        ActivityController<SecurityQuestionActivity> controller = Robolectric.buildActivity(SecurityQuestionActivity.class,
                QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntentObj(app)).setup();
        SecurityQuestionActivity screen = controller.get();
        ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        ((TextView) screen.findViewById(R.id.answer1)).setText("rex");
        controller.pause();
        shadowOf(screen).receiveResult(ask, 999, null);
        controller.resume();
        assertEquals("rex", ((TextView) screen.findViewById(R.id.answer1)).getText().toString());
        ((Spinner) screen.findViewById(R.id.spinner_question_1)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spinner_question_2)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_question_3)).setSelection(2);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinner_question_3)).getSelectedItemPosition());
        ((Spinner) screen.findViewById(R.id.spinner_question_3)).setSelection(3);
        ((TextView) screen.findViewById(R.id.answer2)).setText("paris");
        ((TextView) screen.findViewById(R.id.answer3)).setText("oak");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.security_question_save).performClick();
        assertEquals("1#rex#2#paris#3#oak", SettingsStore.getInstance(app).getSecurityQuestions());
        assertTrue(screen.isFinishing());
    }

    private String typePin(Activity screen, String pin) {
        PinPanel panel = screen.findViewById(R.id.pin_panel);
        panel.onText(pin);
        panel.onRelease(Keyboard.KEYCODE_DONE);
        return ((TextView) screen.findViewById(R.id.pm_errorText)).getText().toString();
    }

    @Test
    public void pinScreenAnswersTheScreenThatAsksAndBlocksEntryAfterTheLastWrongPin() {
        SettingsStore.getInstance(app).putString("pin_hash", HashUtils.hash("123456"));
        ActivityController<SecurityQuestionActivity> controller = Robolectric.buildActivity(SecurityQuestionActivity.class,
                QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntentObj(app)).setup();
        Intent ask = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Intent resolved = new Intent(ask).setComponent(ask.resolveActivity(app.getPackageManager()));
        assertEquals(MainMenuPinActivity.class.getName(), resolved.getComponent().getClassName());
        Activity pin = Robolectric.buildActivity(MainMenuPinActivity.class, resolved).setup().get();
        assertEquals("Wrong PIN. 4 attempts left before PIN entry is blocked for 1 hour.", typePin(pin, "111111"));
        typePin(pin, "123456");
        assertTrue(pin.isFinishing());
        assertEquals(999, shadowOf(pin).getResultCode());
        shadowOf(controller.get()).receiveResult(ask, shadowOf(pin).getResultCode(), null);
        assertFalse(controller.get().isFinishing());

        pin = Robolectric.buildActivity(MainMenuPinActivity.class, resolved).setup().get();
        for (int i = 0; i < 4; i++) {
            typePin(pin, "111111");
        }
        assertEquals("Too many wrong PINs. Try again in 1 hour.", typePin(pin, "111111"));
        typePin(pin, "123456");
        assertFalse(pin.isFinishing());
    }
    @Test
    public void aPlanBoughtFromTheSubscriptionsIsAskedOfTheStoreAndAnUnpaidAnswerClosesTheCheckoutWithNoLicence() {
        int licence = ConfigManager.getInstance(app).getLicenseTypeSafe();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        for (String field : new String[] {"12", "9.99", "p1", "USD", "0", "asp", "true", "2"}) {
            parcel.writeString(field);
        }
        parcel.setDataPosition(0);
        Intent buy = QuaveVexIntents.SHOW_PURCHASE_ACTIVITY.getIntentObj(app)
                .putExtra("subscription_selected", com.ixsarix.utils.SubscriptionModel.CREATOR.createFromParcel(parcel));
        PurchaseActivity checkout = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        assertTrue(checkout.isFinishing());
        assertEquals(licence, ConfigManager.getInstance(app).getLicenseTypeSafe());
    }
    @Test
    public void uninstallingAPinProtectedPhoneAsksThePinFirstThenOpensTheSystemUninstall() {
        SettingsStore.getInstance(app).putString("pin_hash", HashUtils.hash("123456"));
        UninstallActivity screen = Robolectric.buildActivity(UninstallActivity.class,
                QuaveVexIntents.UNINTALL_ACTIVITY.getIntentObj(app)).setup().get();
        screen.findViewById(R.id.uninstallOKBtn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(app).getAction(), ask.intent.getAction());
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(ask.intent, 999, null);
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        assertTrue(screen.isFinishing());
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
