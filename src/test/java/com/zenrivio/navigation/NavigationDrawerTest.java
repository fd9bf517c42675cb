/*
 * Tests the dashboard's navigation drawer on a DashboardActivity built after the framework is
 * initialized and EULA and onboarding are marked done. The navigation menu item shows the drawer.
 * Tapping About starts the about-us intent, and tapping Manage subscription starts an ACTION_VIEW
 * intent; each tap also closes the drawer. Back closes an open drawer without finishing the
 * activity, and the quick tour menu item starts the quick-tour intent. The find helper only
 * returns shown views, so items in a closed drawer count as absent.
 */
package com.zenrivio.navigation;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's drawer menu (VZWNavigationMenuFragment). */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * Depth-first search for the first shown TextView whose text equals the given string, or null.
     * isShown is false when the view or any ancestor is hidden, so returning early prunes hidden
     * subtrees, and contentEquals matches styled CharSequence text as well as plain strings.
     */
    private View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test
    public void theMenuItemOpensTheDrawerWhoseItemsOpenTheirScreensAndCloseIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        // Registration and onboarding state is set before the activity is built, so the dashboard
        // is set up with these flags already in place.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Idling the main looper runs work posted during setup before the first lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = home.getWindow().getDecorView();
        assertNull(find(decor, "About"));

        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_navigation));
        View about = find(decor, "About");
        assertNotNull(about);
        assertNotNull(find(decor, "Protect more devices"));

        about.performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // launch that followed.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_ABOUT_US.toString(), next.getAction());
        assertNull(find(decor, "About"));

        // Manage subscription opens the carrier's page that the settings name.
        shadowOf(home).clickMenuItem(R.id.menu_navigation);
        find(decor, "Manage subscription").performClick();
        next = shadowOf(home).getNextStartedActivity();
        // The page address comes from the settings, so only the VIEW action is checked here.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertNull(find(decor, "Manage subscription"));

        // Back closes an open drawer and leaves the dashboard open.
        shadowOf(home).clickMenuItem(R.id.menu_navigation);
        home.onBackPressed();
        assertNull(find(decor, "About"));
        // The activity is not finishing, which shows the drawer consumed the Back press.
        assertFalse(home.isFinishing());

        // The header menu's quick tour entry opens the quick tour.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_quick_tour));
        assertEquals(QuaveVexIntents.SHOW_QUICKTOUR.toString(), shadowOf(home).getNextStartedActivity().getAction());
    }
}
