/*
 * Wire names of hit fields. Each constant's value is the map key written into a hit, and the
 * nested Event enum holds the keys used by event hits.
 */
package com.elmetor.analytics.api;

/**
 * Names of the fields of a hit.
 */
public enum Keys {
    TYPE("hit_type"), NAME("hit_event_id"), SCREEN("hit_screen");

    public final String value;

    Keys(String value) {
        this.value = value;
    }

    public enum Event {
        CATEGORY("hit_category_0"), ACTION("hit_action"), LABEL("hit_label_0"), VALUE("hit_event_value");

        public final String value;

        Event(String value) {
            this.value = value;
        }
    }
}
