/*
 * Checks that the launcher badge count follows NotificationCenter while the badge setting is on.
 * The setup registers a badge capability and a valid subscription. Initializing
 * NotificationComponent then broadcasts a count of 0, and posting one entry broadcasts 1. Turning
 * ntf_badge off in the global.misc config broadcasts 0, and later posts send no further badge
 * broadcasts. Counts are read from BADGE_COUNT_UPDATE broadcasts recorded by the shadow
 * application. idle() drains both the main looper and the background executor's looper between
 * steps.
 */
package com.zenrivio.notificationtray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.badge.BadgeCapabilityImpl;
import com.zenrivio.capability.badge.provider.SamsungBadgeCapability;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationComponentTest {

    @Test
    public void theLauncherBadgeFollowsTheNotificationListWhileTheBadgeIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).ensureInitialized();
        // a launcher that shows badges, and a licensed user
        ShadowBuild.setManufacturer("samsung");
        BadgeCapabilityImpl badge = new BadgeCapabilityImpl(app, null);
        badge.addItem(new SamsungBadgeCapability(app, null));
        CapabilityManager.register(badge);
        // The subscription expiry is about 100 seconds ahead and its start is now, so it is
        // current for the whole test; the other arguments are passed as given.
        ConfigManager.getInstance(app).setSubscriptionInfo(2, 30, System.currentTimeMillis() + 100000, System.currentTimeMillis(), false);

        new NotificationComponent(app, null).initialize();
        idle();
        // 0 rather than -1 shows a badge broadcast was actually sent on initialize, carrying a
        // zero count.
        assertEquals(0, lastBadge(app));
        NotificationCenter center = NotificationCenter.getInstance(app);
        center.post(entry(7));
        idle();
        assertEquals(1, lastBadge(app));

        // the badge turned off: cleared, and the list no longer moves it
        ConfigFile misc = (ConfigFile) new ConfigStorage(app).getStorage("global.misc");
        misc.edit().putBoolean("ntf_badge", false).commit();
        idle();
        assertEquals(0, lastBadge(app));
        // Broadcasts are counted before entry 8 is posted, so any further badge broadcast fails
        // the check, whatever count it carries.
        int sent = badges(app).size();
        center.post(entry(8));
        idle();
        assertEquals(sent, badges(app).size());
    }

    private static NotificationEntry entry(int id) {
        NotificationEntry entry = new NotificationEntry();
        entry.id = id;
        entry.text = "n" + id;
        return entry;
    }

    /**
     * Both loopers are drained because the work posted for a change can pass through each of them
     * before the broadcast goes out.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(BackgroundExecutor.getHandler().getLooper()).idle();
    }

    private static List<Intent> badges(Application app) {
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static int lastBadge(Application app) {
        List<Intent> sent = badges(app);
        // Returns -1 when no badge broadcast was sent or the extra is missing, so it cannot be
        // mistaken for a real count of 0.
        return sent.isEmpty() ? -1 : sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }
}
