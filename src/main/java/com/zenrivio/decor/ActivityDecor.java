package com.zenrivio.decor;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.zenrivio.framework.resources.R;

/**
 * The layers of an activity's window, stacked in R.id.decor_layers of the activity's decor layout:
 * each layer is a full-size frame, a higher layer drawn above a lower one.
 */
public class ActivityDecor {
    private final Activity mActivity;
    private final ViewGroup mRoot;
    private final SparseArray<FrameLayout> mLayers = new SparseArray<FrameLayout>();

    public ActivityDecor(Activity activity) {
        mActivity = activity;
        mRoot = activity.findViewById(R.id.decor_layers);
    }

    private FrameLayout getLayer(int layer) {
        FrameLayout frame = mLayers.get(layer);
        if (frame == null) {
            frame = new FrameLayout(mActivity);
            mLayers.put(layer, frame);
            // SparseArray keeps its keys in order, so the index is the frame's place in the stack.
            mRoot.addView(frame, mLayers.indexOfKey(layer), new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return frame;
    }

    /** Replaces the layer's views with the layout; returns the layout's view. */
    public View setLayerView(int layer, int layoutResID) {
        FrameLayout frame = getLayer(layer);
        frame.removeAllViews();
        return inflateLayerView(layer, layoutResID);
    }

    public void setLayerView(int layer, View view) {
        FrameLayout frame = getLayer(layer);
        frame.removeAllViews();
        frame.addView(view);
    }

    public void setLayerView(int layer, View view, LayoutParams params) {
        FrameLayout frame = getLayer(layer);
        frame.removeAllViews();
        frame.addView(view, params);
    }

    public void addLayerView(int layer, View view, LayoutParams params) {
        getLayer(layer).addView(view, params);
    }

    public void removeLayerView(int layer, View view) {
        getLayer(layer).removeView(view);
    }

    public void removeLayerAllViews(int layer) {
        getLayer(layer).removeAllViews();
    }

    /** Adds the layout's view to the layer, above its other views; returns it. */
    public View inflateLayerView(int layer, int resId) {
        FrameLayout frame = getLayer(layer);
        View view = mActivity.getLayoutInflater().inflate(resId, frame, false);
        frame.addView(view);
        return view;
    }

    public int getLayerCount(int layer) {
        return getLayer(layer).getChildCount();
    }

    public View getLayerView(int layer) {
        FrameLayout frame = getLayer(layer);
        return frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
    }
}
