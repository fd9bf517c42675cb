/*
 * Follows a messaging trigger for the catalog screen from the dashboard to the post-registration
 * delegate and then to the purchase redirect. The dashboard is started with TRIGGER and SCREEN
 * extras after onboarding is marked done and the catalog is marked available. next() scans the
 * started activities for the delegate, whose intent must carry the trigger under the
 * last_trigger_action string key. That intent is then used to build the delegate, which must start
 * the purchase redirect with the trigger still attached and finish itself.
 */
package com.zenrivio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostRegistrationDelegateActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardCatalogMessageOpensTheDelegateWhichHandsOnToThePurchaseScreen() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        VerizonSettings.getInstance(context).setCatalogAvailable(true);

        Intent message = new Intent(context, DashboardActivity.class)
                .putExtra("TRIGGER", "MESSAGING").putExtra("SCREEN", "catalog");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, message).setup().get();
        // Idling lets the work the dashboard posted during setup run, so its launches are recorded
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent delegate = next(dashboard, PostRegistrationDelegateActivity.class.getName());
        String key = context.getString(R.string.last_trigger_action);
        assertEquals("MESSAGING", delegate.getStringExtra(key));

        // resolved as the upsell cards send it, by its action
        assertEquals(PostRegistrationDelegateActivity.class.getName(), context.getPackageManager()
                .resolveActivity(QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context), 0)
                .activityInfo.name);

        // Building the delegate from the captured intent passes the trigger extra exactly as the
        // dashboard sent it.
        Activity activity = Robolectric.buildActivity(PostRegistrationDelegateActivity.class, delegate).setup().get();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuaveVexIntents.PURCHASE_REDIRECT_ACTIVITY.toString(), purchase.getAction());
        assertEquals("MESSAGING", purchase.getStringExtra(key));
        assertTrue(activity.isFinishing());
    }

    /**
     * Takes the started intents in order until one names the given class. Intents with no explicit
     * component are skipped, and running out of intents fails the test with the class name.
     */
    private static Intent next(Activity activity, String className) {
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + className);
    }
}
