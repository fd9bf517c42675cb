package com.zenrivio.features;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.features.convert.ConvertAction;
import com.zenrivio.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature tiles of a list (a drawer's), as the licence in force shows them: a feature it
 * enables opens its screen, one it only offers opens the conversion action, others are left out.
 */
public class FeatureTiles {

    /** One feature of the list: its title and the screen it opens. */
    public static class Tile {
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

    private final Context context;
    private final List<String[]> entries;
    private final ConvertAction convertAction;

    FeatureTiles(Context context, List<String[]> entries, ConvertAction convertAction) {
        this.context = context;
        this.entries = entries;
        this.convertAction = convertAction;
    }

    /** Read again on each call, so a licence change shows at once. */
    public List<Tile> getFeatures() {
        LicenseManager licence = new LicenseManager(context);
        List<Tile> tiles = new ArrayList<Tile>();
        for (String[] entry : entries) {
            String feature = entry[0];
            if (licence.isFeatureEnabled(feature)) {
                tiles.add(new Tile(entry[1], IntentFactory.createIntent(context, entry[2])));
            } else if (licence.isAvailable(feature) && convertAction != null) {
                tiles.add(new Tile(entry[1], convertAction.getIntent()));
            }
        }
        return tiles;
    }
}
