package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Looper;

import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.LauncherDelegateActivity;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.zenrivio.pinmanager.PinPanel;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.testing.Await;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The splash's start-up tasks on a set-up device with a PIN: the install referrer is read once (the
 * store has none here), the branding takes the install id from the kept referrer, the upgrade server
 * is asked (none answers) and, last, the PIN check puts the PIN screen in the splash's place; the
 * right PIN opens the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withAPinSetTheStartAsksForItBeforeTheMainMenu() throws Exception {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        RegistrationStorage.getInstance(app).setActivated(true);
        GracePeriodConfig.setEnabled(app, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS);
        DataStorage.getInstance(app).setPin("123456");
        // The install's referrer, as the referrer handler keeps it.
        ((ConfigFile) new ConfigStorage(app).getStorage("branding.referrer")).edit()
                .putString("campaign_name", "spring").putString("iid", "iid-42").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherDelegateActivity launcher = Robolectric.buildActivity(LauncherDelegateActivity.class, launch).setup().get();
        VZWSplashActivity splash = Await.splashChain(VZWSplashActivity.class, shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString(), ask.getAction());
        assertTrue(splash.isFinishing());
        // The PIN screen takes the splash's place: the dashboard is not opened.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(SettingsStore.getInstance(app).isInstallReferrerHandled());
        assertEquals("iid-42", SettingsStore.getInstance(app).getInstallId());

        Intent resolved = new Intent(ask).setComponent(ask.resolveActivity(app.getPackageManager()));
        assertEquals(MainMenuPinActivity.class.getName(), resolved.getComponent().getClassName());
        Activity pin = Robolectric.buildActivity(MainMenuPinActivity.class, resolved).setup().get();
        PinPanel panel = pin.findViewById(R.id.pin_panel);
        panel.onText("123456");
        panel.onRelease(Keyboard.KEYCODE_DONE);
        assertTrue(pin.isFinishing());
        Intent menu = shadowOf(pin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(menu, 0).activityInfo.name);
    }
}
