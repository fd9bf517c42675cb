/*
 * Posts one entry to the notification center and checks how the notifications screen lists it,
 * acts on a tap and reacts to cancellation. The entry carries an id, a priority, content and an
 * immutable pending intent for the welcome activity. Once built, the screen shows one row and the
 * first guideline text as its summary. Tapping the row starts the welcome activity. Cancelling id
 * 42 while the same screen is open empties the list and shows the empty view, so the screen
 * follows the center's later changes too.
 */
package com.zenrivio.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VZWNotificationsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void onboarded() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
    }

    @Test
    public void postedEntryIsListedOpensItsIntentOnTapAndGoesWhenCancelled() {
        NotificationEntry entry = new NotificationEntry();
        entry.id = 42;
        entry.priority = 5;
        entry.content = new NotificationContent(android.R.drawable.ic_dialog_info, "Update ready", "Tap to update");
        Intent target = new Intent(context, VerizonWelcomeActivity.class);
        // Recent Android versions require a mutability flag on pending intents, and the tap test
        // only needs the fixed target.
        entry.intent = PendingIntent.getActivity(context, 0, target, PendingIntent.FLAG_IMMUTABLE);
        NotificationCenter center = NotificationCenter.getInstance(context);
        // The entry is posted before the activity is built, so the one row must come from the
        // center's existing content.
        center.post(entry);

        VZWNotificationsActivity activity = Robolectric.buildActivity(VZWNotificationsActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.notifications);
        assertEquals(1, list.getChildCount());
        assertEquals(activity.getString(R.string.notification_guideline_one),
                ((TextView) activity.findViewById(R.id.summary)).getText().toString());

        list.getChildAt(0).performClick();
        // The start is read from the application's shadow rather than the activity's, and it is
        // checked by the target's class name.
        assertEquals(VerizonWelcomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Cancels the same id given to the entry above, while the activity and its list view are
        // still live.
        center.cancel(42, true);
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
