/*
 * Splits one multi-type enumerator into in-memory enumerators, one per requested content type.
 * splitEnumerator drains the source once and sorts its objects into the parts; each part then
 * serves its own list, starting over on reset, and open and close do nothing since no source stays
 * attached.
 */
package com.zenrivio.dsf.scan.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the objects of one content type out of an enumerator that returns several types.
 */
public class PassiveContentEnumerator implements ContentEnumerator {
    private final String contentType;
    private final float weight;
    private final List<ScanObj> objects = new ArrayList<ScanObj>();
    private int position = 0;

    public PassiveContentEnumerator(String contentType, float weight) {
        this.contentType = contentType;
        this.weight = weight;
    }

    /** Enumerates the source once and splits its objects by the content types asked for. */
    public static List<ContentEnumerator> splitEnumerator(ContentEnumerator source, List<String> types) {
        List<ContentEnumerator> result = new ArrayList<ContentEnumerator>();
        List<PassiveContentEnumerator> parts = new ArrayList<PassiveContentEnumerator>();
        for (String type : types) {
            if (type != null) {
                // Each part gets an equal share of the source weight, divided by the full list
                // size including null entries: weight 1.0 over [app, file] gives 0.5 each.
                parts.add(new PassiveContentEnumerator(type, source.getWeight() / types.size()));
            }
        }
        source.open();
        source.reset();
        while (source.hasNext()) {
            ScanObj obj = source.next();
            if (obj == null) {
                break;
            }
            for (PassiveContentEnumerator part : parts) {
                // An object whose type matches no part is dropped; a type listed twice gets the
                // object in both parts.
                if (part.contentType.equals(obj.getContentType())) {
                    part.objects.add(obj);
                }
            }
        }
        source.close();
        result.addAll(parts);
        return result;
    }

    @Override
    public void close() {
    }

    @Override
    public String getEnumeratorName() {
        return getClass().getName() + ":" + contentType;
    }

    @Override
    public String getSupportedContentType() {
        return contentType;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    @Override
    public boolean hasNext() {
        return position < objects.size();
    }

    @Override
    public ScanObj next() {
        if (!hasNext()) {
            return null;
        }
        ScanObj obj = objects.get(position++);
        // Progress is the fraction served so far: with four objects the first call attaches 0.25
        // and the last 1.0.
        obj.attachToken("DeviceContentEnumerator.Progress", (float) position / objects.size());
        return obj;
    }

    @Override
    public void open() {
    }

    @Override
    public void reset() {
        position = 0;
    }
}
