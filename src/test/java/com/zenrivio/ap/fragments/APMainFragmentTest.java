/*
 * Starts with one app rated 4 through ReviewAppsFragmentTest.scanRated and opens the main screen
 * on its privacy entry. It checks the visible texts while auto scan is on. With auto scan turned
 * off, a reopened screen must show the off state, make the status pane clickable and show a
 * dialog. OK leads to a second reminder dialog, and No on that one turns the reminders off.
 */
package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.ap.data.APComponent;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import servers.ReputationRecords;

@RunWith(RobolectricTestRunner.class)
public class APMainFragmentTest {
    /**
     * Kept so tearDown can hand it to ReviewAppsFragmentTest.reset.
     */
    private APComponent component;

    @After
    public void tearDown() {
        ReviewAppsFragmentTest.reset(component);
    }

    /**
     * Depth first, collects the text of each TextView whose isShown is true, which needs it and
     * all its ancestors visible; each ViewGroup's children are visited in index order.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        texts(view, out);
        return out;
    }

    @Test
    public void thePrivacyEntryTellsOfTheScanAndItsPaneRemindsWhileAutoScanIsOff() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.risky", 4, -1, null);
        component = ReviewAppsFragmentTest.scanRated(records, "com.example.risky");
        final AppPrivacyManager manager = AppPrivacyManager.getInstance(ctx);
        // The rated app must count as the single risky app before the screen is opened.
        assertEquals(1, manager.getRiskyAppCount());

        // The main screen's privacy entry (named after the action's last word) opens its pane.
        Activity screen = Robolectric.buildActivity(MainActivity.class, IntentFactory.createIntent(ctx,
                ScanActivity.START_ACTION.replace("aa.scan", "main.privacy"))).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A final copy for the anonymous Callable, since screen is reassigned below.
        final Activity first = screen;
        // Polls until the entry's text appears, because it can be filled after setup returns.
        ReviewAppsFragmentTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One TextView holds both lines, joined by a newline.
                return texts(first.getWindow().getDecorView()).contains("1 app to review\nAuto scan: On");
            }
        });
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("1 app to review\nAuto scan: On"));
        assertTrue(shown.contains(ctx.getString(R.string.privacy_scan_desc)));
        // The trailing space is part of the expected status text.
        assertTrue(shown.contains("Auto scan: On "));
        // While auto scan is on, the status pane does not take clicks.
        assertFalse(screen.findViewById(R.id.autoscan_status_pane).isClickable());

        // Auto scan off: the pane tells so at once, OK reminds once more, and No stops the reminders.
        AppPrivacyConfig.getInstance(ctx).setRealtimeScanEnabled(false);
        // A new screen is opened so it reads the changed setting on creation.
        screen = Robolectric.buildActivity(MainActivity.class, IntentFactory.createIntent(ctx,
                ScanActivity.START_ACTION.replace("aa.scan", "main.privacy"))).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Auto scan: Off "));
        assertTrue(screen.findViewById(R.id.autoscan_status_pane).isClickable());
        // The newest dialog is the one shown when the screen opened with auto scan off.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // withText finds the view showing the given text, here the OK button.
        TutorialDialogFactoryTest.withText(dialog.getWindow().getDecorView(), ctx.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog reminder = ShadowDialog.getLatestDialog();
        // OK must replace the first dialog with a different, showing dialog.
        assertTrue(reminder != dialog && reminder.isShowing());
        TutorialDialogFactoryTest.withText(reminder.getWindow().getDecorView(),
                ctx.getString(R.string.auto_security_reminder_dialog_btn_no)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After No, the manager has reminders off.
        assertFalse(manager.isAutoScanReminderEnabled());
    }
}
