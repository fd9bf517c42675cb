/*
 * Checks that tapping a tile fragment starts an activity whose action is the tile's intent
 * attribute, limited to the app's own package, and that a click observer returning true takes the
 * tap so nothing starts. Tiles are added into the activity's content view with commitNow so their
 * views can be clicked at once.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.fragment.FragmentRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TileFragmentTest {

    public static class Tile extends TileFragment {
        public Tile() {
            // Sets the action that a tap on the tile starts.
            mAttrIntent = "test.action.TILE";
        }
    }

    private Tile addTile(FragmentActivity activity) {
        Tile tile = new Tile();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        return tile;
    }

    @Test
    public void tappingATileOpensItsActionUnlessAnObserverTakesTheTap() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Tile tile = addTile(activity);
        tile.getView().performClick();
        // getNextStartedActivity removes the intent it returns. That is why the later null check
        // sees only starts caused by the second tile.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("test.action.TILE", next.getAction());
        assertEquals(activity.getPackageName(), next.getPackage());

        Tile observed = addTile(activity);
        // Returning true marks the tap as handled, so the tile starts no activity.
        observed.setOnClickObserver(new Clickable.ClickObserver() {
            @Override public boolean onClick(FragmentRef item) { return true; }
        });
        observed.getView().performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
