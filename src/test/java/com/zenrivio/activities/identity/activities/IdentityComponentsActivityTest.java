/*
 * Robolectric tests for the identity home screen, each driving it through stored state and
 * checking which screen it starts. The first test launches with a fragment extra and checks the
 * automatic link plus three menu items. The second and third tests mark onboarding as shown and
 * complete, seed a status in IdentityStorage, tap a tile, and read the intent that the shadow
 * recorded. Storage is written before the activity is built, so the screen reads those values
 * while it sets up.
 */
package com.zenrivio.activities.identity.activities;

import com.ixsarix.utils.QuaveVexIntents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.quavevex.suite.R;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdentityComponentsActivityTest {

    @Test
    public void theCsidLinkAndTheMenuOpenTheirScreens() {
        // The activation URL has to be stored before the build because launching with
        // FRAG_TO_LAUNCH "idtpcsid" opens it straight away during setup.
        IdentityStorage.getInstance(RuntimeEnvironment.getApplication()).setCsidActivationUrl("http://localhost/csid/activate/1");
        // setup() runs the activity through create, start and resume, so any intent started while
        // it sets up is already queued on the shadow.
        IdentityComponentsActivity activity = Robolectric.buildActivity(IdentityComponentsActivity.class,
                new Intent().putExtra("FRAG_TO_LAUNCH", "idtpcsid")).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The first started intent is the in-app web view, carrying the stored URL under the "url"
        // extra.
        Intent csid = shadow.getNextStartedActivity();
        assertEquals(QuaveVexIntents.IN_APP_WEB_VIEW.toString(), csid.getAction());
        assertEquals("http://localhost/csid/activate/1", csid.getStringExtra("url"));

        // Each menu click queues one intent, so each getNextStartedActivity call reads exactly the
        // intent from the click just before it.
        shadow.clickMenuItem(R.id.identitySettings);
        assertEquals("com.zenrivio.identity.settings", shadow.getNextStartedActivity().getAction());
        shadow.clickMenuItem(R.id.identityHistory);
        assertEquals("com.zenrivio.identity.breach.history", shadow.getNextStartedActivity().getAction());
        shadow.clickMenuItem(R.id.identityFAQa);
        Intent faq = shadow.getNextStartedActivity();
        // The FAQ intent is checked only by its URL, which must equal the IDENTITY_FAQ_URL value
        // from ConfigManager.
        assertEquals(ConfigManager.getInstance(activity).getStringConfig(ConfigManager.Configuration.IDENTITY_FAQ_URL),
                faq.getStringExtra("url"));
    }

    @Test
    public void theEmailSearchTileOpensWhatTheStoredStatusCalls() {
        IdentityStorage storage = IdentityStorage.getInstance(RuntimeEnvironment.getApplication());
        // Email status 2 is expected to send the tile to the identity overview.
        storage.setDwmEmailStatus(2);
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setOnboardingShown(true);
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setOnboardingComplete(true);
        // The controller is kept so that the same activity instance can be paused and resumed
        // later.
        ActivityController<IdentityComponentsActivity> screen = Robolectric.buildActivity(IdentityComponentsActivity.class).setup();
        IdentityComponentsActivity activity = screen.get();
        // The clickable view is the inner R.id.tile inside the included tile layout, not the outer
        // tile container.
        View tile = activity.findViewById(R.id.dwm_email_search_tile).findViewById(R.id.tile);
        tile.performClick();
        assertEquals(QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.toString(), shadowOf(activity).getNextStartedActivity().getAction());

        // Back on the identity home, the tile takes a tap again.
        screen.pause().resume();
        // The status is changed after the activity is built and the same tile view is clicked
        // again, so the click handler must read the stored status at tap time. Status 6 leads to
        // enrolment instead.
        storage.setDwmEmailStatus(6);
        tile.performClick();
        Intent enrol = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.toString(), enrol.getAction());
        // This extra defaults to false here, so the assertion only passes if the screen set it
        // explicitly.
        assertTrue(enrol.getBooleanExtra("isFromOTPVerification", false));
    }

    @Test
    public void theTheftProtectionTileOfAnEnrolledUserOpensTheServicesLink() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // With CSID status 2 and an activation URL stored, the personal-info tile opens that URL
        // in the in-app web view.
        IdentityStorage.getInstance(app).setCsidStatus(2);
        IdentityStorage.getInstance(app).setCsidActivationUrl("http://localhost/csid/activate/2");
        IdentityComponentsActivity activity = Robolectric.buildActivity(IdentityComponentsActivity.class).setup().get();
        activity.findViewById(R.id.personal_info_tile).findViewById(R.id.tile).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuaveVexIntents.IN_APP_WEB_VIEW.toString(), link.getAction());
        assertEquals("http://localhost/csid/activate/2", link.getStringExtra("url"));
    }
}
