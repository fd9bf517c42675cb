package com.zenrivio.features;

import android.content.Context;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.features.config.FeatureEntry;
import com.zenrivio.features.convert.ConvertAction;
import com.zenrivio.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a feature list, in the list's order, with the conversion action offered for a
 * feature the licence only makes available.
 */
public class FeatureSet {
    private final Context context;
    private final List<FeatureEntry> entries;
    private final ConvertAction convertAction;

    FeatureSet(Context context, List<FeatureEntry> entries, ConvertAction convertAction) {
        this.context = context;
        this.entries = entries;
        this.convertAction = convertAction;
    }

    public int size() {
        return entries.size();
    }

    public FeatureEntry getEntry(int index) {
        return entries.get(index);
    }

    /** The entry of that name, or null. */
    public FeatureEntry getEntry(String name) {
        for (FeatureEntry entry : entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The tiles as the licence in force shows them: a feature it enables opens its screen, one it
     * only offers opens the conversion action, others are left out. Read again on each call, so a
     * licence change shows at once.
     */
    List<FeatureTiles.Tile> getTiles() {
        LicenseManager licence = new LicenseManager(context);
        List<FeatureTiles.Tile> tiles = new ArrayList<FeatureTiles.Tile>();
        for (FeatureEntry entry : entries) {
            if (licence.isFeatureEnabled(entry.name)) {
                tiles.add(new FeatureTiles.Tile(entry.title, IntentFactory.createIntent(context, entry.action)));
            } else if (licence.isAvailable(entry.name) && convertAction != null) {
                tiles.add(new FeatureTiles.Tile(entry.title, convertAction.getIntent()));
            }
        }
        return tiles;
    }
}
