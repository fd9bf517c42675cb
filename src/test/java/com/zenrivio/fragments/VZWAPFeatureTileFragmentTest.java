/*
 * Adds the tile to a bare activity, reads its status icon by the drawable resource it was created
 * from, then enables the privacy manager and cycles pause and resume to see the icon redrawn.
 */
package com.zenrivio.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app privacy tile's status icon follows whether app privacy scanning is on. */
@RunWith(RobolectricTestRunner.class)
public class VZWAPFeatureTileFragmentTest {

    @Test
    public void theStatusIconFollowsAppPrivacyOnResume() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        VZWAPFeatureTileFragment tile = new VZWAPFeatureTileFragment();
        // Set before adding, since commitNow creates the view at once.
        tile.setAttrLayout(R.layout.vzw_tile_fragment);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        ImageView status = tile.getView().findViewById(R.id.title_status_icon);
        // getCreatedFromResId compares the resource the drawable was loaded from, not its pixels.
        assertEquals(R.drawable.feature_disabled_indicator, shadowOf(status.getDrawable()).getCreatedFromResId());

        AppPrivacyManager.getInstance(controller.get()).setEnabled(true);
        // The icon is read again only after the pause and resume cycle, where the refresh is
        // expected.
        controller.pause().resume();
        assertEquals(R.drawable.feature_enabled_indicator, shadowOf(status.getDrawable()).getCreatedFromResId());
    }
}
