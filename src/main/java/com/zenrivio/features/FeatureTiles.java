package com.zenrivio.features;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A list of features (a drawer's, the home screen's tile grid): the fragments that show them, in
 * the list's order, and the tiles that the licence in force shows.
 */
public interface FeatureTiles {

    /** One feature of the list: its title and the screen it opens. */
    class Tile {
        private final CharSequence title;
        private final Intent intent;

        Tile(CharSequence title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    List<Fragment> getFragments();

    List<Fragment> getTileFragments();

    void reload();

    FeatureSet getConfig();

    /** The list's tiles as the licence in force shows them. */
    default List<Tile> getFeatures() {
        return getConfig().getTiles();
    }
}
