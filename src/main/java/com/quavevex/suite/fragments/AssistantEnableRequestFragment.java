/*
 * Describes a performance-category tile whose target intent is the assistant settings action. It
 * uses the same drawable for tile icon and tip icon, and returns no feature URI and an empty
 * title. onResume shows the container found in onActivityCreated only when the feature is visible
 * and uiVersion is 8, and hides it otherwise. Clicks are tracked as "widget card" for uiVersion 7
 * or 8.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.UiConfig;
import com.zenrivio.widget.ImageView;

public class AssistantEnableRequestFragment extends TileFeatureFragment {

    /**
     * Looked up in onActivityCreated from the activity's view tree, not this fragment's. onResume
     * needs it set first.
     */
    View widgetContainer;
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.bg_screen_grain;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return R.drawable.bg_screen_grain;
    }

    /**
     * Expects the fragment's view to exist and to contain img_widget_logo; it runs on the UI
     * thread via onLicenseChanged.
     */
    private void refreshWidgetLogo() {
        View view = getView();
        ImageView logo = (ImageView) view
                .findViewById(R.id.img_widget_logo);
        logo.setImageResource(getTileIcon(getContext()));
    }

    @Override
    public void onLicenseChanged() {
        // The image update is posted to the activity's UI thread, where views must be changed.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshWidgetLogo();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Analytics analytics = new Analytics();
        // Any other uiVersion records no click.
        if (UiConfig.uiVersion == 7) {
            analytics.trackCardClickForUi7(getContext(), "widget card");
        } else if (UiConfig.uiVersion == 8) {
            analytics.trackCardClickForUi8(getContext(), "widget card");
        }
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return FeatureCategory.FEATURE_CATEGORY_PERFORMANCE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        widgetContainer = getActivity().findViewById(R.id.widget_container);
    }


    @Override
    public void onResume() {
        super.onResume();
        // With uiVersion 7 and a visible feature, the container's visibility is left unchanged.
        if (isFeatureVisible()) {
            if (UiConfig.uiVersion == 8) {
                widgetContainer.setVisibility(View.VISIBLE);
            }
        } else {
            widgetContainer.setVisibility(View.GONE);
        }
    }

    // Hidden whenever the fragment is attached to an activity.
    @Override
    protected boolean isFeatureVisible() {
        if(getActivity()!= null)
        return false;
        return super.isFeatureVisible();
    }

    @Override
    public String getFeatureUri(Context context) {
        return null;
    }

    @Override
    public String getTargetIntent(Context context) {
        return "mcafee.intent.action.settings.assistant";
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return "";
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }
}
