package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenrivio.command.CommandManager;
import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.WSCommandFactory;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.core.services.WSCommandService;
import com.ixsarix.utils.QuaveVexIntents;

import com.zenrivio.android.framework.AppFramework;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The anti-theft entries: wipe all (confirm, then the wipe is queued and run by the command
 * service), Track SIM (on/off in a dialog) and backup (the first backup shown while pending), and
 * the main screen's actions that open their panes ("fd": find device, "bk": backup, restore, wipe).
 */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceEntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The start's own work (the anti-theft component's backup flags among it) is done first.
        AppFramework.getInstance(app).waitUntilInitialized();
        CommandManager.registerFactory(new WSCommandFactory(app, null));
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        SettingsStore.getInstance(app).putString("pin_hash", HashUtils.hash("123456"));
    }

    private <T extends FeatureFragment> T show(T entry) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        shadowOf(app).grantPermissions(entry.getPermissions());
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void wipeAllWithoutBackupIsQueuedAndErasesTheDownloads() throws Exception {
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.txt");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());
        WipeAllEntryFragment entry = show(new WipeAllEntryFragment());

        entry.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ws_wipeall_no_bkup),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        while (!QuaveVexIntents.HANDLE_NEW_REQ.toString().equals(start.getAction())) {
            start = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(WSCommandService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 2400 && download.exists(); i++) {
            Thread.sleep(25);
        }
        assertFalse(download.exists());
    }

    @Test
    public void trackSimIsTurnedOffInItsDialogAndBuddiesAreNoLongerToldOfANewSim() {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.REQUIRE_SMS_CONSENT, "true");
        TrackSimFragment entry = show(new TrackSimFragment());
        entry.onResume();
        TextView summary = entry.getView().findViewById(R.id.summary);
        assertEquals(View.VISIBLE, entry.getView().getVisibility());
        assertEquals("Track SIM: " + app.getString(R.string.state_on), summary.getText().toString().trim());

        entry.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ws_deactivate),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ConfigManager.getInstance(app).isUnsafeSimSmsEnabled());
        assertEquals("Track SIM: " + app.getString(R.string.state_off), summary.getText().toString().trim());
    }

    @Test
    public void backupEntryTellsOfTheFirstBackupWhileItIsPending() {
        DataStorage.getInstance(app).setBackupStatus(2);
        BackupMainEntryFragment entry = show(new BackupMainEntryFragment());
        TextView title = entry.getView().findViewById(R.id.title);
        assertEquals(app.getString(R.string.ws_initial_backup_in_progress), title.getText().toString());

        DataStorage.getInstance(app).setBackupStatus(3);
        entry.onPause();
        entry.onResume();
        assertEquals(app.getString(R.string.ws_backup_fragment_title), title.getText().toString());
    }

    private static void texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    @Test
    public void mainScreenActionsOpenTheFindDeviceAndBackupPanesOfTheirEntries() {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.REQUIRE_SMS_CONSENT, "true");
        // The main screen opens the fragment named after the action's last part: "fd".
        Intent intent = new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".fd");
        org.robolectric.android.controller.ActivityController<com.zenrivio.app.MainActivity> controller =
                Robolectric.buildActivity(com.zenrivio.app.MainActivity.class, intent).setup();
        FragmentActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<String>();
        texts(main.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.ws_find_device_anti_theft)));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.ws_lock_entry_title)));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.ws_wipe_all_entry_title)));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.ws_track_sim)));
        // "lock" (the action handed on after activation): the pane's lock entry, named after its feature, takes its action.
        controller.newIntent(new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".lock"));
        shadowOf(Looper.getMainLooper()).idle();
        // Monitoring is off here, so the lock entry first shows its accessibility guide, returning to "fd".
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertTrue(String.valueOf(guide), guide != null && guide.getAction().endsWith(".accessibility_guide"));
        assertEquals(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".fd",
                ((Intent) guide.getParcelableExtra("base-activity")).getAction());

        // "bk": the backup, restore and wipe pane.
        main = (FragmentActivity) Robolectric.buildActivity(com.zenrivio.app.MainActivity.class,
                new Intent(QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".bk")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shown.clear();
        texts(main.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.ws_bkup_main_title)));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.ws_wipe_all_entry_title)));
    }
}
