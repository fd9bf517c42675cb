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

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.framework.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.preferences.PreferenceReader;

/**
 * A <code>StatusFeatureFragment</code> represents a xml configured fragment for a feature.<br>
 * By default, it registers a risk rating in onCreate() and removes it in onDestroy().<br>
 * Additional attributes:
 * <ul>
 *  <li>statusIndicator: optional, to set a indicator to explain current status</li>
 *  <li>statusRating: optional, whether the current status is rated, <code>true</code> by default</li>
 * </ul>
 * If no layout is set, <code>feature_fragment</code> is used.
 */

public class StatusFeatureFragment extends FeatureFragment {
    private String mRatingUri;

    protected int mAttrIndicator = 0;
    protected boolean mAttrRating = true;
    protected ImageView mIndicator;
    private View mSummaryPane;
    private Drawable mNotch;
    private RiskLevel mStatus = RiskLevel.Safe;

    public RiskLevel getStatus() {
        return mStatus;
    }

    public void setStatus(RiskLevel status) {
        if (mStatus != status) {
            mStatus = status;
            onStatusChanged(mStatus);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.feature_fragment;
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatusFeatureFragment);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.StatusFeatureFragment_statusIndicator) {
                mAttrIndicator = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.StatusFeatureFragment_statusRating) {
                mAttrRating = a.getBoolean(attr, true);
            }
        }

        a.recycle();
    }

    /**
     * Registers the feature into risk rating manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRatingUri = mAttrFeature + ".sf." + String.valueOf(hashCode());
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RiskRatingManager.getInstance(activity).register(mRatingUri);
        }
        doRating();
    }

    @Override
    public void onDestroy() {
        // Remove the rating info of this fragment.
        RiskRatingManager ratingMan = RiskRatingManager.getInstance(getActivity());
        ratingMan.unregister(mRatingUri);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mIndicator = v.findViewById(R.id.indicator);
        if ((mIndicator != null) && (mAttrIndicator != 0)) {
            mIndicator.setImageResource(mAttrIndicator);
        }
        View notch = v.findViewById(R.id.notch);
        if (notch != null) {
            mNotch = notch.getBackground();
        }
        mSummaryPane = v.findViewById(R.id.summaryPane);
        setLevel(mStatus.ordinal());

        return v;
    }

    /**
     * The entry view is shown as selected when isSelected() and isActivated()
     * are both true.
     */
    @Override
    protected boolean getEntryViewSelectedState() {
        return isSelected() && isActivated();
    }

    @Override
    public void setSummary(CharSequence summary) {
        if (mSummaryPane != null) {
            mSummaryPane.setVisibility((summary == null) ? View.GONE
                    : View.VISIBLE);
            if (mIndicator != null) {
                mIndicator.setVisibility(mSummaryPane.getVisibility());
            }
        }
        super.setSummary(summary);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        doRating();
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        onStatusChanged(mStatus);
        super.onEnabledChanged(enabled);
    }

    /**
     * Will be called when internal status changed.
     */
    protected void onStatusChanged(RiskLevel status) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (isEnabled()) {
            setLevel(status.ordinal());
        } else {
            if (PreferenceReader.getBoolean(activity, "user_registered")) {
                setLevel(RiskLevel.values().length);
            } else {
                setLevel(RiskLevel.Reminding.ordinal());
            }
        }
        doRating();
    }

    /**
     * Will be called to determine the risk rating.
     * <ul>
     *  <li>If the feature is not visible, the rating is removed</li>
     *  <li>If feature is enabled, the rating will be <code>mStatus</code></li>
     *  <li>If feature is not enabled, and user has registered, rating will
     *  	be <code>Info</code>, otherwise the rating will be <code>Reminding</code></li>
     * </ul>
     */
    protected void doRating() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (mAttrRating) {
            RiskRatingManager ratingMan = RiskRatingManager.getInstance(getActivity());
            if (!isFeatureVisible()) {
                ratingMan.unregister(mRatingUri);
            } else if (isEnabled()) {
                ratingMan.setRating(mRatingUri, mStatus);
            } else {
                if (PreferenceReader.getBoolean(activity, "user_registered")) {
                    ratingMan.setRating(mRatingUri, RiskLevel.Info);
                } else {
                    ratingMan.setRating(mRatingUri, RiskLevel.Reminding);
                }
            }
        }
    }

    private void setLevel(int level) {
        setBackgroundLevel(level);
        if (mNotch != null) {
            mNotch.setLevel(level);
        }
        if (mIndicator != null) {
            mIndicator.setImageLevel(level);
        }
    }
}
