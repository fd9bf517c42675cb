package com.zenrivio.decor;

import android.view.View;

/**
 * An activity whose window holds layers of views: layer 0 the contents, higher layers above it.
 */
public interface LayerViewHost {
    View setLayerView(int layer, int layoutResID);
}
