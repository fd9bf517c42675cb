/*
 * Produces an AttributeSet with no attributes by parsing the literal element <view/> with a pull
 * parser.
 */
package com.zenrivio.plugin.dummy;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * An empty attribute set, for asking a view factory about a tag.
 */
public final class AttributeSetFactory {
    private AttributeSetFactory() {
    }

    public static AttributeSet getAttributeSet(Context context) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader("<view/>"));
            // Advances onto the element's start tag so the set reflects that tag; any parse
            // failure surfaces as an unchecked exception.
            parser.next();
            return Xml.asAttributeSet(parser);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
