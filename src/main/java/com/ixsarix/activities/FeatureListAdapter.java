/*
 * Adapts a list of FeatureInfo to list rows. Each row is inflated from feature_list_item, or
 * reused when the list passes back an old row, and then filled with the feature's icon, title and
 * description.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.activation.FeatureInfo;
import com.quavevex.suite.R;

import java.util.List;

/**
 * The rows of a feature list: each feature's icon, title and description.
 */
public class FeatureListAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final List<FeatureInfo> mFeatures;

    public FeatureListAdapter(Context context, Activity activity, List<FeatureInfo> features) {
        mActivity = activity;
        mFeatures = features;
    }

    @Override
    public int getCount() {
        return mFeatures.size();
    }

    @Override
    public FeatureInfo getItem(int position) {
        return mFeatures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if the feature list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params, while leaving the list to attach the row itself.
        View row = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.feature_list_item, parent, false);
        // All three fields are set on every call, so a reused row keeps nothing from the feature
        // it showed before.
        FeatureInfo feature = getItem(position);
        ((ImageView) row.findViewById(R.id.feature_icon)).setImageResource(feature.iconId);
        ((TextView) row.findViewById(R.id.feature_title)).setText(feature.title);
        ((TextView) row.findViewById(R.id.feature_desc)).setText(feature.description);
        return row;
    }
}
