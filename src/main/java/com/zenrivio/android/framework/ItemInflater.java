package com.zenrivio.android.framework;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.zenrivio.android.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the items of an XML list, the way a layout inflater creates views: each element names a
 * class, which is built through its (Context, AttributeSet) constructor (else (Context), else
 * none), and the items inside an element are handed to it through {@link Parent#addItem}.
 */
public class ItemInflater {
    private static final String TAG = "ItemInflater";

    /** An item that takes the items written inside its element. */
    public interface Parent<T> {
        void addItem(T item);
    }

    private final Context mContext;

    public ItemInflater(Context context) {
        mContext = context;
    }

    /**
     * Inflates every element under the root of the XML resource.
     *
     * @return all items made, in document order (a parent before its children).
     */
    public List<Object> inflate(int xmlRes) {
        List<Object> items = new ArrayList<Object>();
        XmlResourceParser parser = mContext.getResources().getXml(xmlRes);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            if (type == XmlPullParser.START_TAG) {
                inflateChildren(parser, null, items);
            }
        } catch (Exception e) {
            Logger.error(TAG, "inflate()", e);
        } finally {
            parser.close();
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    private void inflateChildren(XmlResourceParser parser, Object parent, List<Object> items) throws Exception {
        final int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            Object item = createItem(parser.getName(), Xml.asAttributeSet(parser));
            if (item == null) {
                skip(parser);
                continue;
            }
            items.add(item);
            if (parent instanceof Parent) {
                try {
                    ((Parent<Object>) parent).addItem(item);
                } catch (ClassCastException e) {
                    Logger.error(TAG, parent + " does not take " + item, e);
                }
            } else if (parent != null) {
                Logger.warning(TAG, parent + " takes no items, " + item + " stands alone");
            }
            inflateChildren(parser, item, items);
        }
    }

    private void skip(XmlResourceParser parser) throws Exception {
        final int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
        }
    }

    /** Null if the class cannot be had or built; the list goes on without it. */
    protected Object createItem(String className, AttributeSet attrs) {
        try {
            Class<?> clazz = Class.forName(className, true, mContext.getClassLoader());
            try {
                Constructor<?> c = clazz.getConstructor(Context.class, AttributeSet.class);
                return c.newInstance(mContext, attrs);
            } catch (NoSuchMethodException e) {
                try {
                    return clazz.getConstructor(Context.class).newInstance(mContext);
                } catch (NoSuchMethodException e2) {
                    return clazz.getConstructor().newInstance();
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "Cannot create " + className, e);
            return null;
        }
    }
}
