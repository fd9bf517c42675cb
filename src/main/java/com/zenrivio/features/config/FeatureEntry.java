package com.zenrivio.features.config;

/**
 * One feature of a feature list: its licence feature name, the fragment that shows it (a class, or
 * a layout) and, for a menu's list, its title and the screen action it opens.
 */
public class FeatureEntry {
    public final String name;
    public final String className;
    public final String layoutName;
    public final CharSequence title;
    public final String action;

    public FeatureEntry(String name, String className, String layoutName, CharSequence title, String action) {
        this.name = name;
        this.className = className;
        this.layoutName = layoutName;
        this.title = title;
        this.action = action;
    }
}
