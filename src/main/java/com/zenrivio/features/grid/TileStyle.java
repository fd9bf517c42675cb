package com.zenrivio.features.grid;

import android.content.Context;

/**
 * How the grid's tiles are drawn: their size, a scale of the tile size the resources give.
 */
public class TileStyle {
    private final Context context;
    private final float scale;

    public TileStyle(Context context, float scale) {
        this.context = context;
        this.scale = scale;
    }
}
