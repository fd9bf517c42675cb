/*
 * Looks up a named attribute set; AttributeReader fills it from XML.
 */
package com.zenrivio.android.attributes;

public interface AttributeStore {
    ComponentAttributes getAttributes(String name);
}
