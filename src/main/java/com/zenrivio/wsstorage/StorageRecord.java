package com.zenrivio.wsstorage;

/**
 * A stored record of fields (a buddy: name, number).
 */
public class StorageRecord {
    private final String[] fields;

    public StorageRecord(String... fields) {
        this.fields = fields;
    }

    /** The field at index, or "" past the last one. */
    public String getField(int index) {
        return index < fields.length && fields[index] != null ? fields[index] : "";
    }

    private String id = "";

    /** The record's place in its store, as text ("1" for the first). */
    public String getId() {
        return id;
    }

    public StorageRecord withId(String id) {
        this.id = id;
        return this;
    }
}
