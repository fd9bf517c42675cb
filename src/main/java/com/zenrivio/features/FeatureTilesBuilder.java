/*
 * Parses the feature elements of an XML resource into name, title and action triples in document
 * order and passes them to FeatureTiles with the highest-weighted conversion action. setResource
 * must be called before build, as the resource id otherwise stays 0; setConvertActions is
 * optional. A parse error is logged, and build still returns the entries read before it.
 */
package com.zenrivio.features;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.features.convert.ConvertActionsBuilder;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of feature tiles from an XML resource: &lt;feature name= title= action= /&gt;
 * elements (licence feature name, title text or string, screen action).
 */
public class FeatureTilesBuilder {
    private static final String TAG = FeatureTilesBuilder.class.getSimpleName();

    private final Context context;
    private ConvertActionsBuilder convertActions;
    private int resource;

    public FeatureTilesBuilder(Context context) {
        this.context = context;
    }

    public FeatureTilesBuilder setConvertActions(ConvertActionsBuilder convertActions) {
        this.convertActions = convertActions;
        return this;
    }

    public FeatureTilesBuilder setResource(int xmlResource) {
        this.resource = xmlResource;
        return this;
    }

    public FeatureTiles build() {
        List<String[]> entries = new ArrayList<String[]>();
        XmlResourceParser parser = context.getResources().getXml(resource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    // 0 means the title is not a resource reference, so the raw attribute text is
                    // used instead.
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    String title = titleRes != 0 ? context.getString(titleRes) : parser.getAttributeValue(null, "title");
                    // A missing attribute leaves null in its slot; nothing here checks it.
                    entries.add(new String[] {parser.getAttributeValue(null, "name"), title,
                            parser.getAttributeValue(null, "action")});
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Feature list not read: " + e);
        } finally {
            parser.close();
        }
        // Without conversion actions the action is null, so features that are offered but not
        // enabled get no tile.
        return new FeatureTiles(context, entries, convertActions != null ? convertActions.best() : null);
    }
}
