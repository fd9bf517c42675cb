/*
 * Uses the progress_feature_fragment layout instead of the status feature layout and, once the
 * view exists, keeps references to its progress bar, scan pane, scan texts and cancel button.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;

/**
 * Extension class for StatusFeatureFragment.<br>
 * It uses a layout containing a progress bar and a scan pane.
 */
public class ProgressStatusFeatureFragment extends StatusFeatureFragment {
    private ProgressBar progressBar;
    private View scanPane;
    private TextView scanDesc;
    private TextView scanCount;
    protected View cancelButton;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Assigned after super so it replaces the feature_fragment layout set by
        // StatusFeatureFragment.
        mAttrLayout = R.layout.progress_feature_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each lookup yields null if the layout has no view with that id.
        progressBar = view.findViewById(R.id.progress_bar);
        scanPane = view.findViewById(R.id.scanPane);
        scanDesc = view.findViewById(R.id.scanDesc);
        scanCount = view.findViewById(R.id.scanCount);
        cancelButton = view.findViewById(R.id.cancel_button);
    }
}
