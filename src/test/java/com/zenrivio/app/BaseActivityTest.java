/*
 * Exercises BaseActivity through two minimal subclasses. Before onboarding is done, a screen
 * finishes at once and starts the splash action with its own canonical name as the pending
 * activity. After onboarding, it keeps running with an up-enabled action bar and a notifications
 * menu item. MenuBarScreen declares FEATURE_MENUBAR and adds one item inside the menu-bar group
 * and one outside it. The settings test resolves the Wi-Fi security settings action to
 * SettingsActivity and walks back from its sub pane to its main pane. Each post-onboarding test
 * sets both onboarding flags and waits for AppFramework initialization before building the
 * activity.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.framework.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Adds nothing, so BaseActivity's own behaviour is what gets tested.
     */
    public static class Screen extends BaseActivity {
    }

    public static class MenuBarScreen extends BaseActivity {
        public static final boolean FEATURE_MENUBAR = true;

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Item 1 is in the menu-bar group and item 2 in group 0, so only their group differs.
            menu.add(R.id.menubar_menugroup, 1, 0, "Buy");
            menu.add(0, 2, 0, "About");
            // Both items are added before BaseActivity's handling, and its result is returned.
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Test
    public void menuBarScreenShowsItsMenuGroupOnTheActionBar() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        AppFramework.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();

        MenuBarScreen screen = Robolectric.buildActivity(MenuBarScreen.class).setup().visible().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Only the grouped item is forced onto the action bar as a button.
        assertTrue(((androidx.appcompat.view.menu.MenuItemImpl) menu.findItem(1)).requiresActionButton());
        assertFalse(((androidx.appcompat.view.menu.MenuItemImpl) menu.findItem(2)).requiresActionButton());
    }

    @Test
    public void screenBeforeOnboardingGoesToTheSplashWithItsOwnNameAsPending() {
        // This test sets no onboarding flags before building the screen.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_SPLASH.toString(), next.getAction());
        // getCanonicalName joins the nested class to BaseActivityTest with a dot rather than the $
        // that getName uses.
        assertEquals(Screen.class.getCanonicalName(), next.getStringExtra(BaseActivity.PENDING_ACTIVITY_NAME));
    }

    @Test
    public void screenAfterOnboardingGetsItsPluginsActionBarAndNotificationsMenu() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        AppFramework.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();

        Screen screen = Robolectric.buildActivity(Screen.class).setup().visible().get();
        assertFalse(screen.isFinishing());
        assertNotNull(screen.getSupportActionBar());
        // Masks the display options so only the home-as-up bit is tested.
        assertTrue((screen.getSupportActionBar().getDisplayOptions()
                & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem notifications = menu.findItem(R.id.menu_notifications);
        assertNotNull(notifications);
        // A true result means the item was handled, and it starts a screen inside the app's own
        // package.
        assertTrue(screen.onOptionsItemSelected(notifications));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getPackageName(), next.getPackage());

        // Up goes to the dashboard, on top of the stack.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        // FLAG_ACTIVITY_CLEAR_TOP brings the existing screen to the top instead of stacking a new
        // one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void settingsActionOpensItsSubScreenInPlaceOfTheMainPaneUntilBack() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        AppFramework.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();
        // Registers an external storage directory with Robolectric before the settings screen is
        // built.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = IntentFactory.createIntent(RuntimeEnvironment.getApplication(), com.ixsarix.utils.QuaveVexIntents.VIEW_WIFI_SECURITY_SETTINGS.toString());
        // Proves the manifest maps the action to SettingsActivity before the test builds it.
        assertEquals(SettingsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
        androidx.fragment.app.Fragment main = screen.getSupportFragmentManager().findFragmentById(R.id.mainPane);
        // The sub pane is looked up under the key "wp", as SettingsActivity registers it.
        androidx.fragment.app.Fragment wifi = (androidx.fragment.app.Fragment) screen.findSubFragment("wp").getFragment();
        assertTrue(wifi.isVisible() && main.isHidden());

        // The first back press only swaps the panes back; the second one finishes the activity.
        screen.onBackPressed();
        assertTrue(main.isVisible() && wifi.isHidden());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
