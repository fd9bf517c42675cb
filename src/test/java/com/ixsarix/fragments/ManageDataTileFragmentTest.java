package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.ixsarix.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The backup, restore and wipe tile shows the backup icon. */
@RunWith(RobolectricTestRunner.class)
public class ManageDataTileFragmentTest {

    @Test
    public void theTileShowsTheBackupIcon() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ManageDataTileFragment tile = new ManageDataTileFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        ImageView icon = tile.getView().findViewById(R.id.tile_icon);
        assertEquals(R.drawable.ws_backup, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
