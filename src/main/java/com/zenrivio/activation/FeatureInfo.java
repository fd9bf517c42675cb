package com.zenrivio.activation;

/**
 * A feature as a list shows it: its title, description and icon.
 */
public class FeatureInfo {
    public final String title;
    public final String description;
    public final int iconId;

    public FeatureInfo(String title, String description, int iconId) {
        this.title = title;
        this.description = description;
        this.iconId = iconId;
    }
}
