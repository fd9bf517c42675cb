/*
 * Checks two help rows. In the settings fragment's list, clicking the last item that is a
 * VZWSaHelpPreferenceCategory must open a dialog whose message mentions the accessibility service
 * and risky sites. Calling onClick on the Wi-Fi help category must open a dialog with one bullet
 * view per string-array item, and its close button must dismiss it.
 */
package com.zenrivio.verizon.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.mmssuite.SASettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpRowsTest {

    @Test
    public void theWebSecuritySettingsHelpRowShowsItsHelpTexts() {
        // A bare FragmentActivity serves only as a host for the settings fragment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SASettingsFragment settings = new SASettingsFragment();
        // commitNow attaches the fragment synchronously, so its list view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();

        ListView list = settings.getListView();
        int row = -1;
        // The loop keeps the last matching index. row stays -1 if no item matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof VZWSaHelpPreferenceCategory) {
                row = i;
            }
        }
        // The view argument is null, so only the list's item-click listener runs, with position
        // row and id 0.
        list.performItemClick(null, row, 0);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // String.valueOf turns null text into "null" instead of throwing. The text is also the
        // assertion message, so a failure prints it.
        String text = String.valueOf(((TextView) help.findViewById(android.R.id.message)).getText());
        assertTrue(text, text.contains("accessibility service"));
        assertTrue(text, text.contains("risky site"));
    }

    @Test
    public void theWifiHelpRowListsItsBulletItems() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Calls the category's onClick directly, with no settings list involved.
        new VZWWiFiHelpPreferenceCategory(activity).onClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        String[] items = activity.getResources().getStringArray(
                com.zenrivio.sa.resources.R.array.contextual_feature_wifi_security_msg_items);
        LinearLayout bullets = help.findViewById(com.zenrivio.sa.resources.R.id.bullet_container);
        // Expects exactly one child in the bullet container for each entry in the string array.
        assertEquals(items.length, bullets.getChildCount());
        help.findViewById(com.zenrivio.framework.resources.R.id.btn_close).performClick();
        assertTrue(!help.isShowing());
    }
}
