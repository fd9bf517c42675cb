package com.zenrivio.dsf.scan.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers what another enumerator returned, so that reset() replays the same objects
 * (batch scanners and per-object scanners then see the same ScanObj instances).
 */
public class CachedContentEnumerator implements ContentEnumerator {
    private final ContentEnumerator source;
    private final List<ScanObj> cache = new ArrayList<ScanObj>();
    private boolean sourceDone = false;
    private int position = 0;

    public CachedContentEnumerator(ContentEnumerator source) {
        this.source = source;
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public String getEnumeratorName() {
        return source.getEnumeratorName();
    }

    @Override
    public String getSupportedContentType() {
        return source.getSupportedContentType();
    }

    @Override
    public float getWeight() {
        return source.getWeight();
    }

    @Override
    public boolean hasNext() {
        if (position < cache.size()) {
            return true;
        }
        if (!sourceDone && !source.hasNext()) {
            sourceDone = true;
        }
        return !sourceDone;
    }

    @Override
    public ScanObj next() {
        if (!hasNext()) {
            return null;
        }
        if (position == cache.size()) {
            ScanObj obj = source.next();
            if (obj == null) {
                sourceDone = true;
                return null;
            }
            cache.add(obj);
        }
        return cache.get(position++);
    }

    @Override
    public void open() {
        source.open();
    }

    /** Replays from the first object; the source is not enumerated again. */
    @Override
    public void reset() {
        position = 0;
    }
}
