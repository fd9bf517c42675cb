package com.ixsarix.backup.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.framework.resources.R;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.schedule.Schedule;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.TaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backup reminder set at the app's start: due on the home screen, it asks to back up the new
 * text messages; "don't remind me" ends the daily check.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupCheckReminderTest {
    private long postponed;
    private boolean finished;

    public static class TwoMessages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, 1700000000000L});
            cursor.addRow(new Object[] {2, 1700000100000L});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void fire(Application app, Schedule schedule) {
        postponed = -1;
        finished = false;
        schedule.reminder.onFire(app, 0, new ScheduleCallback() {
            @Override public void onFinish() { finished = true; }
            @Override public void onPostpone(long delay) { postponed = delay; }
        });
    }

    @Test
    public void onTheHomeScreenTheDueReminderAsksToBackUpTheNewMessages() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).ensureInitialized();
        Schedule schedule = new TaskScheduler(app).getSchedule("ws.backup.reminder");
        Robolectric.setupContentProvider(TwoMessages.class, "sms");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);

        // another app in front: an hour later
        fire(app, schedule);
        assertEquals(3600000L, postponed);

        ComponentName home = new ComponentName("org.example.home", "org.example.home.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(home.getPackageName());
        event.setClassName(home.getClassName());
        MonitorRegistry.getInstance(app).onAccessibilityEventReceived(event);
        fire(app, schedule);
        assertTrue(finished);

        Intent started = shadowOf(app).getNextStartedActivity();
        BackupCheckPopupWindow popup = Robolectric.buildActivity(BackupCheckPopupWindow.class, started).setup().get();
        View content = ((PopupWindow) ReflectionHelpers.getField(popup, "popupWindow")).getContentView();
        assertEquals("You have 2 new text messages. Back up now?",
                ((TextView) content.findViewById(R.id.content)).getText().toString());

        TextView noReminder = content.findViewById(R.id.no_reminder);
        Spanned link = (Spanned) noReminder.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(noReminder);
        assertTrue(popup.isFinishing());
        assertNull(new TaskScheduler(app).getSchedule("ws.backup.reminder"));
    }
}
