package com.zenrivio.features.grid;

/**
 * The options of a feature tile grid: its tiles' style.
 */
public class FeatureTileOptions {
    private TileStyle tileStyle;

    public void setTileStyle(TileStyle tileStyle) {
        this.tileStyle = tileStyle;
    }
}
