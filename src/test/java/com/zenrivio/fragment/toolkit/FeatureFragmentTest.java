package com.zenrivio.fragment.toolkit;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixsarix.activities.TutorialActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import androidx.fragment.app.FragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeatureFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tutorial intent names a feature entry; its help dialog stays hidden until the page has loaded. */
    @Test
    public void theTutorialIntentOpensTheNamedFeatureTutorialOnceItsPageHasLoaded() {
        Intent intent = QuaveVexIntents.SHOW_TUTORIAL.getIntentObj(app).putExtra("TUTORIAL_CONTEXT", "vsm");
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(dialog.isShowing());

        WebView page = findWebView(dialog.getWindow().getDecorView());
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A status feature rates the device while it lives: the highest rating is heard, and it goes with the fragment. */
    @Test
    public void aStatusFeatureRatesTheDeviceUntilItIsRemoved() {
        final List<Object> heard = new ArrayList<Object>();
        Observer observer = new Observer() {
            @Override public void update(Observable o, Object arg) { heard.add(arg); }
        };
        RiskRatingManager.getInstance(app).addObserver(observer);
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            StatusFeatureFragment calm = new StatusFeatureFragment();
            StatusFeatureFragment risky = new StatusFeatureFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, calm).add(android.R.id.content, risky).commitNow();
            risky.setStatus(RiskLevel.Risk);
            calm.setStatus(RiskLevel.Info);
            assertEquals(1, heard.size());
            assertEquals(RiskLevel.Risk, heard.get(0));

            activity.getSupportFragmentManager().beginTransaction().remove(risky).commitNow();
            assertEquals(RiskLevel.Info, heard.get(heard.size() - 1));
        } finally {
            RiskRatingManager.getInstance(app).deleteObserver(observer);
        }
    }

    /** An entry on a screen with no selection (neither selected nor activated) is not drawn as selected. */
    @Test
    public void aStatusFeatureNeitherSelectedNorActivatedIsNotShownSelected() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StatusFeatureFragment entry = new StatusFeatureFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        assertFalse(entry.getView().findViewById(com.zenrivio.framework.resources.R.id.entry).isSelected());
    }
}
