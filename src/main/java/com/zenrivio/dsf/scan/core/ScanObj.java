package com.zenrivio.dsf.scan.core;

import java.util.HashMap;
import java.util.Map;

/**
 * An object to scan: an app, a file or a message. Scanners and the scan loop attach their
 * bookkeeping to it as named tokens.
 */
public abstract class ScanObj {
    public enum DataType {
        URI,
        DATA,
    }

    private final String contentType;
    private final Map<String, Object> tokens = new HashMap<String, Object>();
    private int urgency = 0;
    private int sanityWeight = 0;
    private volatile boolean alive = true;

    protected ScanObj(String contentType) {
        this.contentType = contentType;
    }

    public abstract byte[] getData();

    public abstract String getDisplayName();

    public abstract String getID();

    public abstract DataType getObjType();

    public abstract String getURI();

    public String getContentType() {
        return contentType;
    }

    /** The key under which threats on this object are kept. */
    public String getScanObjectUri() {
        return Threat.buildObjUri(contentType, getID());
    }

    public synchronized void attachToken(String name, Object value) {
        tokens.put(name, value);
    }

    public synchronized void changeToken(String name, Object value) {
        tokens.put(name, value);
    }

    public synchronized Object getToken(String name) {
        return tokens.get(name);
    }

    public synchronized Object detachToken(String name) {
        return tokens.remove(name);
    }

    /** Objects with urgency above 0 are scanned before all others. */
    public int getUrgency() {
        return urgency;
    }

    public void setUrgency(int urgency) {
        this.urgency = urgency;
    }

    public int getSanityWeight() {
        return sanityWeight;
    }

    public void setSanityWeight(int weight) {
        if (weight > sanityWeight) {
            sanityWeight = weight;
        }
    }

    /** False once the object expired (its scan was cancelled). */
    public boolean isAlive() {
        return alive;
    }

    /** Ends the object's scan: a result that comes after this is for no one. */
    public void expire() {
        alive = false;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    @Override
    public String toString() {
        return getScanObjectUri();
    }
}
