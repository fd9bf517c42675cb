package com.renratro.android.verizon.vmsp.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.mts.fragments.SupportFragment;
import com.renratro.android.verizon.vmsp.dialog.TMPTermsConditionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActionBarActivityTest
{
    /**
     * Home right after setup on the premium plan: the device is provisioned, the pending terms are
     * shown once, and the support tab holds the support chat page, where back goes back in the page
     * before it leaves home.
     */
    @Test
    public void homeAfterSetupShowsTheSupportChat()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("feature_code", "tmp")
                .putString("enrollment_status", "premium").putBoolean("terms_required", true).commit();
        app.getSharedPreferences("analytics_tracker", Context.MODE_PRIVATE).edit()
                .putString("chat_url", "http://localhost/chat").commit();

        MainActionBarActivity home = Robolectric.buildActivity(MainActionBarActivity.class,
                new Intent(app, MainActionBarActivity.class).putExtra("setup_complete", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSettings.getInstance(app).isProvisioned());
        assertEquals(TMPTermsConditionDialog.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, home.getActionBar().getTabCount());
        assertEquals("Support", home.getActionBar().getTabAt(0).getText().toString());

        SupportFragment support = home.findMainFragment();
        assertNotNull(support);
        WebView page = (WebView) support.getView();
        assertEquals("http://localhost/chat", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory("http://localhost/chat");
        shadowOf(page).pushEntryToHistory("http://localhost/chat/agent");
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Home on a free install: the support tab's page is the support chat page that the
     * configuration names ("chat_url"), as nothing has kept another one.
     */
    @Test
    public void freeHomeSupportTabLoadsTheConfiguredChatPage()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("enrollment_status", "free").commit();

        MainActionBarActivity home = Robolectric.buildActivity(MainActionBarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Support", home.getActionBar().getTabAt(0).getText().toString());
        WebView page = (WebView) home.findMainFragment().getView();
        assertEquals("http://localhost:18080/chat", shadowOf(page).getLastLoadedUrl());
    }
}
