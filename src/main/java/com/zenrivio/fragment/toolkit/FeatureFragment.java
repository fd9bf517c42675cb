/*
 * Shows an entry whose enabled state, visibility and premium label follow the license. onStart
 * registers this fragment with LicenseManager and calls onLicenseChanged at once. That call
 * recomputes enabled and hidden from isFeatureEnable and isFeatureVisible, then posts the view
 * updates to the UI thread through two runnables. onStop unregisters the listener. While disabled,
 * takeAction starts the disabled intent or disabled fragment instead of the normal action, and
 * sends a payment analytics event when that intent matches the post-registration purchase intent.
 * The permission-opening checks are also refused while the feature is disabled.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Entry fragment that follows the license state: when the feature is disabled it shows
 * the disabled icon and summary and starts the disabled action or fragment instead.
 */
public class FeatureFragment extends EntryFragment implements LicenseListener {

    private static final String TAG = "FeatureFragment";

    /**
     * Resource id of the icon shown while disabled; 0 means none, and onEnabledChanged then keeps
     * mAttrIcon.
     */
    protected int mAttrDisabledIcon = 0;

    /**
     * Fragment class started when the feature is disabled.
     */
    protected String mAttrDisabledFragmentClass = null;

    /**
     * Intent action that takeAction starts while disabled; onInitializeAttributes resets it to
     * null, so only the disabledIntent attribute read in onInflate2 sets it.
     */
    protected String mAttrDisabledAction = null;

    /**
     * Summary shown for a disabled feature, built in onInitializeAttributes as colored HTML text
     * and picked by updateSummary.
     */
    protected CharSequence mAttrDisabledSummary = null;

    /**
     * Starts true, and setEnabled acts only on a change, so when the first onLicenseChanged finds
     * the feature enabled no onEnabledChanged refresh is posted.
     */
    private boolean mEnabled = true;

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The flag is updated even when the fragment is detached, but the view refresh is posted only
     * when there is an activity, so a change made while detached is not shown by this call.
     */
    public void setEnabled(final boolean enabled) {
        if (enabled != mEnabled) {
            mEnabled = enabled;
            final Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(mHandleEnabledChanged);
            }
        }
    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);

        final Resources res = context.getResources();
        // The alpha byte is masked off so that %06X prints exactly six hex digits for the font
        // tag; for example 0xFF808080 becomes 808080.
        mAttrDisabledSummary = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
                res.getColor(R.color.subtext_disabled_feature) & 0x00FFFFFF,
                context.getString(R.string.feature_expired_subtext)));
        mAttrDisabledAction = null;
    }

    /**
     * Reads the disabled icon, intent and fragment attributes and registers the feature permissions.
     */
    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        // Only the attributes present in the XML are visited, through getIndexCount and getIndex,
        // so absent attributes keep their current values.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FeatureFragment);
        final int N = ta.getIndexCount();
        for (int i=0; i<N; i++) {
            final int attr = ta.getIndex(i);

            if (attr == R.styleable.FeatureFragment_disabledIcon) {
                mAttrDisabledIcon = ta.getResourceId(attr, 0);
            } else if (attr == R.styleable.FeatureFragment_disabledIntent) {
                mAttrDisabledAction = ta.getString(attr);
            } else if (attr == R.styleable.FeatureFragment_disabledFragment) {
                mAttrDisabledFragmentClass = ta.getString(attr);
            }
        }
        // TypedArray must be recycled once it has been read.
        ta.recycle();
        // A failure while registering permissions is logged at debug level and swallowed, so
        // inflation still completes.
        try {
            // Permissions are registered only when the feature-permission flag is set and a
            // feature name is known.
            if (mConfigFeaturePermission && mAttrFeature != null)
            {
                PermissionUtils.updateFeaturePermissions(mAttrFeature, mNeedWriteSystemSettings,mNeedDrawOverApps,mNeedUsageAccessPermission,getPermissions());
            }
        }
        catch (Exception ex) {
            Logger.debug(TAG,"error",ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final LicenseManager lm = new LicenseManager(getActivity());
        lm.addListener(this);
        // Called once right away so the fragment reflects the current license before any change
        // notification arrives.
        onLicenseChanged();
    }

    @Override
    public void onStop() {
        super.onStop();

        final LicenseManager lm = new LicenseManager(getActivity());
        lm.removeListener(this);
    }

    @Override
    public boolean takeAction() {
        // An enabled feature uses the normal entry action from the parent class.
        if (mEnabled) {
            return super.takeAction();
        }
        
        // In this configuration the tap is reported as handled without starting anything.
        if (ConfigManager.getInstance(getActivity()).isMssb()) {
            return true;
        } 
        
        // Report analytics when the disabled action opens the purchase flow
        boolean activityBuyNow = false;
        Intent purchaseIntent = CommonPhoneUtils
        		.getPostRegistrationIntent(getActivity().getApplicationContext());
        // TextUtils.equals treats two nulls as equal and a single null as unequal.
        if (TextUtils.equals(mAttrDisabledAction, purchaseIntent.getAction())) {
        	activityBuyNow = true;
        }
        
        if (activityBuyNow) {
        	reportBuyFlowAnalytics("Premium Feature - " + getName());
        }
        
        // The result is true when the disabled intent starts. Otherwise, if the fragment is not
        // repeatable and its target is already running, the result is still true and nothing
        // starts. In every other case the result is whatever startFragment returns.
        return !(!startActivity(mAttrDisabledAction)
        && ( mAttrFragmentRepeatable || !isTargetFragmentRunning() )
        && !startFragment(mAttrDisabledFragmentClass, mAttrFragmentContainerView, mAttrFragmentTag));
    }


    /**
     * Each license notification re-derives all three states. The view work is posted with
     * runOnUiThread through setEnabled and updatePremium.
     */
    @Override
    public void onLicenseChanged() {
        setEnabled(isFeatureEnable());
        setHidden(!isFeatureVisible());
        updatePremium();
    }

    /**
     * Unlike setEnabled, this always posts the premium refresh, whether or not anything changed.
     */
    protected void updatePremium() {
        final Activity a = getActivity();
        if( a != null){
            a.runOnUiThread(mHandlePremiumChanged);
        }
    }

    private final Runnable mHandleEnabledChanged = new Runnable() {
        @Override
        public void run() {
            onEnabledChanged(mEnabled);
        }
    };

    private final Runnable mHandlePremiumChanged = new Runnable() {
        @Override
        public void run() {
            onPremiumChanged();
        }
    };

    /**
     * Does nothing until the fragment is added and has a view. The disabled icon is used only when
     * the feature is disabled and a disabled icon was set.
     */
    protected void onEnabledChanged(final boolean enabled) {
        if (isAdded() && getView()!=null)
        {
            final int icon = (mEnabled || mAttrDisabledIcon == 0) ? mAttrIcon : mAttrDisabledIcon;
            setIcon(icon);
            updateSummary();
            setRightIcon(mEnabled);
            refreshPromotionView();
        }
    }

    protected void onPremiumChanged() {
        // The label is shown only when freemium feature 1 is configured, the license type is not
        // 3, 4 or 5, the feature is premium, and no ancestor already marks itself premium.
        if (isAdded() && getView()!=null) {
            final View premium = getView().findViewById(R.id.premium_label);
            if (premium != null) {
                boolean hasFreemiumFeature = ConfigManager.getInstance(getActivity())
                        .hasFreemiumFeature(1);
                if (hasFreemiumFeature) {
                    final int status = new LicenseManager(getActivity()).getLicenseType();
                    boolean showPremiumLabel = (3 != status && 4 != status && 5 != status) && isFeaturePremium();
                    if (showPremiumLabel) {
                        // Hide the label when a parent fragment is already marked premium
                        FragmentRef pr = getParentFragmentEx();
                        // Walks up the parent chain as long as each ancestor is a FragmentEx; the
                        // first ancestor of another type ends the walk.
                        while (pr != null) {
                            if ((pr.get() instanceof BaseFragment
                                    && ((BaseFragment) pr.get()).isFeaturePremium())) {
                                showPremiumLabel = false;
                                break;
                            }
                            if (pr.get() instanceof FragmentEx) {
                                pr = ((FragmentEx) pr.get()).getParentFragmentEx();
                            } else {
                                pr = null;
                            }
                        }
                    }
                    premium.setVisibility(showPremiumLabel ? View.VISIBLE : View.GONE);
                } else {
                    premium.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Posts a summary refresh to the UI thread, and skips it if the view is gone by the time it
     * runs.
     */
    protected void setActivateNowReminder() {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    updateSummary();
                }
            }
        });
    }

    private void updateSummary() {
        final FragmentActivity activity = getActivity();
        final View view = getView();
        if (activity != null && view != null) {
            final TextView paidMessageTv = view.findViewById(R.id.summary);
            // The summary is only touched for registered users, and their summary icon is cleared;
            // for other users the summary is left as it is.
            if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
                paidMessageTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // With license type 2 and the feature disabled, the summary is empty when isMssb
                // is set or getCurrentMssEnum is 0, and is mAttrDisabledSummary otherwise; every
                // other case shows the regular summary.
                if ((2 == new LicenseManager(getActivity())
                        .getLicenseType()) && !mEnabled) {
                    final FeatureConfig lm = new LicenseManager(getActivity());
                    final ConfigManager cm = ConfigManager.getInstance(getActivity());
                    if ((cm.isMssb())) {
                        setSummary(null);
                    } else {
                        if (2 == lm.getLicenseType()
                                && cm.getCurrentMssEnum() == 0L) {
                            setSummary(null);
                        } else {
                            setSummary(mAttrDisabledSummary);
                        }
                    }
                } else {
                    setSummary(mAttrSummary);
                }
            }
        }
    }

    @Override
    public boolean shouldOpenSystemSettings(final Context context) {
        // Short-circuits, so the parent check is not consulted while the feature is disabled; the
        // two methods below follow the same rule.
        return isFeatureEnable() && super.shouldOpenSystemSettings(context);
    }

    @Override
    public boolean shouldOpenDrawOverlays(final Context context) {
        return isFeatureEnable() && super.shouldOpenDrawOverlays(context);
    }

    @Override
    public boolean shouldOpenPermissions(final Context context) {
        return isFeatureEnable() && super.shouldOpenPermissions(context);
    }

    private void reportBuyFlowAnalytics(String triggerFeature) {
		ReportSession rSession = new ReportSessionImpl(getActivity());
		// The event is sent only when the report session is enabled. Every field is fixed except
		// trigger, for example "Premium Feature - " followed by the entry name.
		if (rSession.isEnabled()) {
			Report rep = ReportFactory.createReport("event");
			rep.putField("event", "payment_flow_trigger");
			rep.putField("feature", "General");
			rep.putField("category", "Payment");
			rep.putField("action", "Payment Triggered");
			rep.putField("trigger", triggerFeature);
			rep.putField("interactive",String.valueOf(true));
			rep.putField("userInitiated",String.valueOf(true));
			rSession.send(rep);
		}
	}
}
