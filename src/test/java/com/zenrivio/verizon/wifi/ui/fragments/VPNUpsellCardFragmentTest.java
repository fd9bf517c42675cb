/*
 * Tests the VPN upsell card under two licence states. With licence info 2, the learn-more link
 * starts the post-registration flow and records the dashboard string as the last trigger action.
 * After the licence info is switched to 1015 and the activity is paused and resumed, the card
 * shows the line-level premium title, and a click on the whole card opens CDCSliderActivity.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VPNUpsellCardFragmentTest {

    @Test
    public void basicUserIsSentToThePurchaseFlowAndALineLevelPremiumOneToProtectMoreDevices() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        // The licence is set before the card is added, so the card's first view is built with it.
        ConfigManager.getInstance(activity).setLicenseInfo(2, Long.MAX_VALUE, 1000L, true);
        VPNUpsellCardFragment card = new VPNUpsellCardFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();

        card.getView().findViewById(R.id.vpn_learn_more).performClick();
        // getNextStartedActivity removes the intent it returns from the recorded queue. The later
        // call therefore sees only the intent started by the card click.
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(activity).getAction(), purchase.getAction());
        // The last trigger action is expected to be the dashboard string, recorded by the
        // learn-more click.
        assertEquals(activity.getString(R.string.dashboard), VerizonSettings.getInstance(activity).getLastTriggerAction());

        ConfigManager.getInstance(activity).setLicenseInfo(1015, Long.MAX_VALUE, 1000L, true);
        // The new title is asserted only after this pause and resume, which is when the card takes
        // up the changed licence.
        controller.pause().resume();
        TextView title = card.getView().findViewById(R.id.upsell_title);
        assertEquals(activity.getString(R.string.premium_secure_acc_line_level_title), title.getText().toString());
        card.getView().performClick();
        assertEquals(CDCSliderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
