package com.zenrivio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.verizon.permissions.activities.VZWPopUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VZWAPSettingsFragmentTest {

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void thePrivacySettingsGreetOnceStoreTheChoicesAndFollowChangesMadeElsewhere() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPrivacyConfig config = AppPrivacyConfig.getInstance(ctx);
        AppPrivacyManager.getInstance(ctx).setPopUpPending(true);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(ctx, QuaveVexIntents.EDIT_PREF + ".ap")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        VZWAPSettingsFragment fragment = (VZWAPSettingsFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("settingsAppPrivacy");
        assertFalse(fragment.isHidden());

        // The get-started pop-up asked for comes with the next visit only.
        Intent popUp = shadowOf(screen).getNextStartedActivity();
        assertEquals(VZWPopUpActivity.class.getName(), popUp.getComponent().getClassName());
        assertEquals(ctx.getString(R.string.privacy_get_started_desc), popUp.getStringExtra("pop_up_description"));
        assertFalse(AppPrivacyManager.getInstance(ctx).isPopUpPending());

        ListPreference interval = (ListPreference) fragment.findPreference("ap_pref_key_oss_interval");
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "2"));
        assertEquals(2, config.getScanInterval().intervalIndex);
        assertEquals(ctx.getString(R.string.ap_settings_oss_interval_summary, interval.getEntry()), interval.getSummary());

        // Unchecking only asks; Turn off stores it.
        CheckBoxPreference realtime = (CheckBoxPreference) fragment.findPreference("ap_pref_key_realtimescan");
        assertTrue(realtime.isChecked());
        assertFalse(realtime.getOnPreferenceChangeListener().onPreferenceChange(realtime, Boolean.FALSE));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(config.isRealtimeScanEnabled());
        withText(dialog.getWindow().getDecorView(), ctx.getString(R.string.btn_turn_off)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.isRealtimeScanEnabled());
        assertFalse(realtime.isChecked());

        // Turned on elsewhere (the privacy pane's settings, the MDM): the screen follows.
        config.setRealtimeScanEnabled(true);
        assertTrue(realtime.isChecked());
    }
}
