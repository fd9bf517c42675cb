/*
 * Abstract base for scan entry tiles. It works out which action to launch and an optional
 * disabled-fragment name from layout attributes, with a fallback to the post-registration intent.
 * onInflate2 reads the disabledIntent and disabledFragment attributes, and onInitializeAttributes
 * keeps any action already set or else falls back. Subclasses can check license features through
 * the helper methods, and each helper creates a new LicenseManager.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.fragment.toolkit.PaneHolder;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mms.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

public abstract class ScanFragment extends EntryFragment {
    private static String TAG = ScanFragment.class.getSimpleName();

    protected String disabledFragmentName = null;
    protected String intentAction = null;
    private PaneHolder paneHolder;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // A non-null action set earlier, for example from the disabledIntent attribute, is kept as
        // is.
        intentAction = resolveIntentAction(context);
        paneHolder = getPaneHolder();
    }

    protected String resolveIntentAction(Context context) {
        // A null value means nothing was configured, so the action is taken from the intent that
        // CommonPhoneUtils returns for post-registration.
        return intentAction == null ? CommonPhoneUtils.getPostRegistrationIntent(context).getAction() : intentAction;
    }

    public PaneHolder getPaneHolder() {
        // Created lazily, so callers that reach the holder before onInitializeAttributes still get
        // an instance, and they get the same instance afterwards.
        if(paneHolder == null)
            paneHolder = new PaneHolder();
        return paneHolder;
    }

    public boolean isVsmFeatureEnabled(Context context) {
        final LicenseManager fm = new LicenseManager(context);
        return fm.isFeatureEnabled("vsm");
    }

    public boolean isAaFeatureEnabled(Context context) {
        final LicenseManager fm = new LicenseManager(context);
        Resources resources = context.getResources();
        // Unlike the vsm and wp checks, this one reads its feature key from a string resource.
        String aaFeature = resources.getString(R.string.feature_aa);
        return fm.isFeatureEnabled(aaFeature);
    }

    public boolean isWpFeatureEnabled(Context context) {
        final LicenseManager fm = new LicenseManager(context);
        return fm.isFeatureEnabled("wp");
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        TypedArray a =  context.obtainStyledAttributes(attrs, R.styleable.FeatureFragment);
        int count = a.getIndexCount();
        for(int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            if(attr == R.styleable.FeatureFragment_disabledIcon) {
                // The disabled icon is not used here.
            } else if(attr == R.styleable.FeatureFragment_disabledIntent) {
                intentAction = a.getString(attr);
            } else if(attr == R.styleable.FeatureFragment_disabledFragment) {
                disabledFragmentName = a.getString(attr);
            }
        }
        // A TypedArray must be recycled after use, and every needed string has been read out by
        // this point.
        a.recycle();
    }
}
