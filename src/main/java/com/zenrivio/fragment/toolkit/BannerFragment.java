/*
 * Displays a banner whose layout defaults to the banner layout and whose risk level is drawn by
 * setting the same level on the root view's background and on the indicator image. The close
 * button's visibility comes from the bannerCloseable attribute, applied once the view exists;
 * tapping it hides this fragment.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.framework.resources.R;
import com.zenrivio.riskrating.RiskLevel;

/**
 * The app banner fragment.
 *
 * The risk level is shown through the levels of the background drawable
 * and the indicator image.
 */
public class BannerFragment extends EntryFragment {

    /**
     * Stays false unless the bannerCloseable attribute is present; onCreateView passes it to
     * setCloseButtonVisible.
     */
    protected boolean closeable = false;
    protected ImageView indicatorView;
    View closeView;
    private Drawable background;
    /**
     * Starts at Safe, so calling setRiskLevel(RiskLevel.Safe) on a new banner changes nothing.
     */
    private RiskLevel riskLevel = RiskLevel.Safe;

    public RiskLevel getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(RiskLevel value) {
        // Equal values return early, so calling twice with the same level applies it only once.
        if (riskLevel != value) {
            riskLevel = value;
            applyRiskLevel(value);
        }
    }

    public void setCloseButtonVisible(boolean show) {
        if (closeView != null) {
            if (show) {
                closeView.setOnClickListener(closeClickListener);
                closeView.setVisibility(View.VISIBLE);
                closeView.setClickable(true);
            } else {
                // INVISIBLE keeps the button's layout space; removing the listener and
                // clickability stops taps from hiding the banner.
                closeView.setVisibility(View.INVISIBLE);
                closeView.setOnClickListener(null);
                closeView.setClickable(false);
            }
        }
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerFragment);
        final int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BannerFragment_bannerCloseable) {
                closeable = a.getBoolean(attr, true);
            }
        }
        a.recycle();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Runs once, before onInflate2 reads the XML attributes, so a layout attribute in XML
        // still replaces this default.
        mAttrLayout = R.layout.banner_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Kept so applyRiskLevel can change the drawable level later; it is null if the root view
        // has no background.
        background = view.getBackground();
        indicatorView = view.findViewById(R.id.indicator);
        closeView = view.findViewById(R.id.close);
        setCloseButtonVisible(closeable);
        return view;
    }

    /**
     * The enum ordinal becomes the drawable level, so reordering RiskLevel constants changes which
     * level is shown.
     */
    protected void applyRiskLevel(RiskLevel riskLevel) {
        if (background != null) {
            background.setLevel(riskLevel.ordinal());
        }
        if (indicatorView != null) {
            indicatorView.setImageLevel(riskLevel.ordinal());
        }
    }

    protected void hideBanner() {
        setHidden(true);
    }

    // Inner Classes
    // ======================================================================

    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideBanner();
        }
    };

}
