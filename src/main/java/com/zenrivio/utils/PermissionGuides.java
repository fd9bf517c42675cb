/*
 * Holds a permission guide's title, description and action as fixed strings, each set once in the
 * constructor.
 */
package com.zenrivio.utils;

/**
 * What a permission guide shows for a feature.
 */
public class PermissionGuides {
    public static class Data {
        public final String title;
        public final String description;
        public final String action;

        public Data(String title, String description, String action) {
            this.title = title;
            this.description = description;
            this.action = action;
        }
    }
}
