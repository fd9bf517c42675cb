package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help screen's rows follow the configuration; the quick tour row opens the tour the product has. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndContactTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private HelpAndContactActivity open() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        return Robolectric.buildActivity(HelpAndContactActivity.class,
                QuaveVexIntents.HELP_CONTACT.getIntentObj(app)).setup().get();
    }

    @Test
    public void quickTourRowOpensTheTourOrTheMultiLicenceTourAndGoesWhenTheBrandingDropsIt() {
        HelpAndContactActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.rate_app_layout).getVisibility());
        screen.findViewById(R.id.quick_tour_layout).performClick();
        assertEquals(QuaveVexIntents.SHOW_QUICKTOUR.toString(), shadowOf(screen).getNextStartedActivity().getAction());

        ConfigManager.getInstance(app).setConfig("mls_enabled", "true");
        ConfigManager.getInstance(app).setConfig("quick_tour_disabled", "true");
        screen = open();
        screen.findViewById(R.id.quick_tour_layout).performClick();
        assertEquals(QuaveVexIntents.SHOW_MLS_QUICKTOUR.toString(), shadowOf(screen).getNextStartedActivity().getAction());

        ConfigManager.getInstance(app).setConfig("mls_enabled", "false");
        assertEquals(View.GONE, open().findViewById(R.id.quick_tour_layout).getVisibility());
    }
}
