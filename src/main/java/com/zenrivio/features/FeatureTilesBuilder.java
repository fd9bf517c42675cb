package com.zenrivio.features;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.features.config.FeatureEntry;
import com.zenrivio.features.convert.ConvertActionsBuilder;
import com.zenrivio.features.grid.FeatureTileOptions;
import com.zenrivio.features.storage.FeatureNameStore;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a feature list from an XML resource: &lt;feature name= title= action= class= layout= /&gt;
 * elements (licence feature name, title text or string, screen action, the fragment's class or
 * layout name).
 */
public class FeatureTilesBuilder {
    private static final String TAG = FeatureTilesBuilder.class.getSimpleName();

    private final Context context;
    private ConvertActionsBuilder convertActions;
    private FeatureTileOptions options;
    private int tileCount = Integer.MAX_VALUE;
    private int resource;

    public FeatureTilesBuilder(Context context) {
        this.context = context;
    }

    public FeatureTilesBuilder setConvertActions(ConvertActionsBuilder convertActions) {
        this.convertActions = convertActions;
        return this;
    }

    public FeatureTilesBuilder setOptions(FeatureTileOptions options) {
        this.options = options;
        return this;
    }

    /** At most this many fragments are shown. */
    public FeatureTilesBuilder setTileCount(int tileCount) {
        this.tileCount = tileCount;
        return this;
    }

    public FeatureTilesBuilder setResource(int xmlResource) {
        this.resource = xmlResource;
        return this;
    }

    public FeatureTilesBuilder loadFromXml(int xmlResource) {
        return setResource(xmlResource);
    }

    public FeatureTiles build() {
        List<FeatureEntry> entries = new ArrayList<FeatureEntry>();
        XmlResourceParser parser = context.getResources().getXml(resource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    String title = titleRes != 0 ? context.getString(titleRes) : parser.getAttributeValue(null, "title");
                    entries.add(new FeatureEntry(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "class"), parser.getAttributeValue(null, "layout"),
                            title, parser.getAttributeValue(null, "action")));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Feature list not read: " + e);
        } finally {
            parser.close();
        }
        FeatureSet set = new FeatureSet(context, entries, convertActions != null ? convertActions.best() : null);
        return new DefaultFeatureFragmentsManager(context, new FeatureNameStore(context), set, tileCount);
    }
}
