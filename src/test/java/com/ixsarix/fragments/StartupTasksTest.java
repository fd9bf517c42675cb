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

import androidx.fragment.app.FragmentActivity;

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
import com.zenrivio.fragment.toolkit.TaskObservable;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import servers.LocalHttpServer;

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

    @Test
    public void theUpgradeServersAnswerAfterTheSplashWentAwayEndsTheTask() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        LocalHttpServer server = new LocalHttpServer(null, (path, body) -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "{\"notificationattempt\":\"0\",\"forceupgrade\":\"true\",\"downloadlink\":\"market://x\"}";
        });
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FORCE_UPGRADE_SERVER_URL, server.url("upgrade"));
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        FragmentActivity splash = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ForceUpgradeInitializeFragment task = new ForceUpgradeInitializeFragment();
        splash.getSupportFragmentManager().beginTransaction().add(task, app.getString(R.string.ws_force_upgrade_splash_flow)).commitNow();
        AtomicInteger finished = new AtomicInteger();
        TaskObservable.Listener listener = fragment -> finished.incrementAndGet();
        task.addListener(listener);

        task.runTask();
        assertTrue(asked.await(30, TimeUnit.SECONDS));
        splash.getSupportFragmentManager().beginTransaction().remove(task).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        int gone = finished.get();
        answer.countDown();
        Await.until(() -> finished.get() > gone || crash.get() != null);
        assertNull(crash.get());
        Reference.reachabilityFence(listener);
        server.close();
    }
}
