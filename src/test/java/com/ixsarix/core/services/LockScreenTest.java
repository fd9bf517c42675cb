package com.ixsarix.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.pinmanager.ChangePinActivity;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The lock screen: a wrong PIN is counted and warned of, the forgot-PIN options open, the last wrong
 * PIN blocks PIN entry, the right PIN or the unlock command unlocks and tells the app; wrong security
 * answers are counted and the last blocks them; the right security answers open the PIN change with
 * a temporary PIN, and the new PIN unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<LockPhoneService> lock() {
        SettingsStore.getInstance(app).putString("pin_hash", HashUtils.hash("123456"));
        DataStorage.getInstance(app).setLockFlags(true, true);
        CommandExecutor.lockPhone(app, false);
        Intent intent = shadowOf(app).getNextStartedService();
        while (!QuaveVexIntents.LOCK.toString().equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(LockPhoneService.class, intent).create().startCommand(0, 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private View lockScreen() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /** Opens the lock screen's emergency list and picks its entry (0: the emergency dialer). */
    private void pickEmergencyEntry(int entry) {
        lockScreen().findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) lockScreen().findViewById(R.id.item_holder)).getChildAt(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String enterPin(String pin) {
        View screen = lockScreen();
        ((EditText) screen.findViewById(R.id.EditTextPIN)).setText(pin);
        screen.findViewById(R.id.ButtonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.pm_errorText)).getText().toString();
    }

    private boolean unlockedBroadcast() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> QuaveVexIntents.PHONE_UNLOCKED.toString().equals(i.getAction()));
    }

    @Test
    public void wrongPinIsWarnedOfAndTheRightOneUnlocks() {
        lock();
        assertEquals("Wrong PIN. 4 attempts left before PIN entry is blocked for 1 hour.", enterPin("111111"));
        assertTrue(DataStorage.getInstance(app).isDeviceLocked());

        lockScreen().findViewById(R.id.ForgotPIN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Forgot PIN?", ((TextView) lockScreen().findViewById(R.id.title)).getText().toString());
        lockScreen().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        enterPin("123456");
        assertFalse(DataStorage.getInstance(app).isDeviceLocked());
        assertTrue(unlockedBroadcast());
    }

    @Test
    public void lastWrongPinBlocksEntryAndTheUnlockCommandStillUnlocks() {
        ServiceController<LockPhoneService> service = lock();
        for (int i = 0; i < 3; i++) {
            enterPin("111111");
        }
        assertEquals("One more wrong PIN blocks PIN entry for 1 hour.", enterPin("111111"));
        assertEquals("Too many wrong PINs. Try again in 1 hour.", enterPin("111111"));
        assertFalse(lockScreen().findViewById(R.id.EditTextPIN).isFocusable());

        CommandExecutor.unlockDevice(app);
        Intent unlock = shadowOf(app).getNextStartedService();
        while (!QuaveVexIntents.UNLOCK.toString().equals(unlock.getAction())) {
            unlock = shadowOf(app).getNextStartedService();
        }
        service.withIntent(unlock).startCommand(0, 2);
        assertFalse(DataStorage.getInstance(app).isDeviceLocked());
        assertTrue(unlockedBroadcast());
    }

    @Test
    public void aDisconnectStoppingTheLockServiceTakesTheLockScreenAway() {
        ServiceController<LockPhoneService> service = lock();
        View screen = lockScreen();
        service.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().contains(screen));
    }

    @Test
    public void theEmergencyDialerIsShownOverTheLockScreenUntilNoDialerIsSeenInFront() {
        lock();
        View screen = lockScreen();
        pickEmergencyEntry(0);
        assertFalse(windows().contains(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(windows().contains(screen));
    }

    @Test
    public void theLockScreenComesBackWhenTheEmergencyDialerLeavesTheForeground() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        lock();
        View screen = lockScreen();
        pickEmergencyEntry(0);
        AccessibilityEvent home = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        home.setPackageName("org.example.home");
        home.setClassName("org.example.home.Launcher");
        MonitorRegistry.getInstance(app).onAccessibilityEventReceived(home);
        assertTrue(windows().contains(screen));
    }

    @Test
    public void aBuddyCallThatCannotBePlacedIsToldOnTheLockScreen() {
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        DataStorage.getInstance(app).addBuddy("Ann", "+12025550123", true);
        lock();
        pickEmergencyEntry(1);
        assertEquals("Something went wrong. Try again.",
                ((TextView) lockScreen().findViewById(R.id.pm_errorText)).getText().toString());
    }

    private void openSecurityQuestions() {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED, "true");
        SettingsStore.getInstance(app).setSecurityAnswers("1#rex");
        lock();
        lockScreen().findViewById(R.id.ForgotPIN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) lockScreen().findViewById(R.id.radio_answer_security_questions)).setChecked(true);
        lockScreen().findViewById(R.id.lock_btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String answer(String text) {
        ((EditText) lockScreen().findViewById(R.id.answer3)).setText(text);
        lockScreen().findViewById(R.id.securityQuestionSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = lockScreen().findViewById(R.id.answer3);
        while (panel.findViewById(R.id.msgBanner) == null) {
            panel = (View) panel.getParent();
        }
        return ((TextView) panel.findViewById(R.id.msgBanner).findViewById(R.id.pm_errorText)).getText().toString();
    }

    @Test
    public void wrongSecurityAnswersAreCountedAndTheLastOneBlocksTheAnswers() {
        openSecurityQuestions();
        assertEquals("Wrong answer. 4 attempts left.", answer("Max"));
        for (int i = 0; i < 2; i++) {
            answer("Max");
        }
        assertEquals("One more wrong answer blocks the security questions.", answer("Max"));
        answer("Max");
        assertFalse(lockScreen().findViewById(R.id.securityQuestionSubmit).isEnabled());
    }

    @Test
    public void rightSecurityAnswersChangeThePinThroughATemporaryOneAndTheNewPinUnlocks() {
        openSecurityQuestions();
        ((EditText) lockScreen().findViewById(R.id.answer3)).setText("Rex");
        lockScreen().findViewById(R.id.securityQuestionSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent change = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangePinActivity.class.getName(), app.getPackageManager().resolveActivity(change, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(ChangePinActivity.class, change).setup().get();
        ((TextView) screen.findViewById(R.id.new_pin)).setText("654321");
        ((TextView) screen.findViewById(R.id.confirm_pin)).setText("654321");
        screen.findViewById(R.id.save_pin).performClick();
        assertTrue(screen.isFinishing());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        enterPin("654321");
        assertFalse(DataStorage.getInstance(app).isDeviceLocked());
    }
}
