/*
 * Base for a tile that shows the state of one licensed feature and reacts to license and
 * permission changes. onInflate2 reads the disabled icon, intent and fragment from XML, and
 * onInitializeAttributes fills the remaining tile attributes from the subclass's getters. Between
 * onStart and onStop, a license listener and a local broadcast receiver are registered. License
 * changes and each onResume call refreshTile, which asks FeatureStatus for a status and passes it
 * to bindView. A PermissionHandler is created lazily and receives resume, activity-result and
 * destroy events. The remaining methods are LicenseManager queries and bundle builders for
 * subclasses.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.framework.resources.R;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.utils.PermissionGuides;
import com.zenrivio.utils.PermissionHost;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * The base class of feature tiles.
 */
public abstract class TileFeatureFragment extends TileFragment
    implements LicenseListener, PermissionHost 
{
    private static final String TAG = "TileFeatureFragment";
    
    /**
     * Feature keys passed to LicenseManager by the Wi-Fi helper methods below.
     */
    public static final String WIFI_FEATURE_URI = "wp";
    public static final String VSM_FEATURE_URI = "vsm";
    
    /**
     * 0 means none is set, and getDisableTitleIcon then falls back to the normal tile icon.
     */
    protected int mAttrDisabledTileIcon = 0;
    /**
     * While this is null, getDisabledAction uses the post-registration intent's action.
     */
    protected String mAttrDisabledAction = null;
    /**
     * Fragment started by quickScanPrerequisiteAction when no activity handles the chosen reason.
     */
    protected String mAttrDisabledFragmentClass = null;
    protected CharSequence mAttrDisabledTipText = null;
    /**
     * When true and a feature is set, onInflate2 registers the feature's permissions.
     */
    protected boolean mConfigFeaturePermission = false;

    /**
     * The last dialog built by scanRunningInfoDialog(); the local receiver dismisses it.
     */
    private Dialog scanRunningInfoDialog;

    private FeatureStatus mFeatureStatus;
    private FeatureCategory mFeatureCategory;
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // Runs first, so mAttrFeature reflects getFeatureUri before the other getters run.
        checkAttrFeature(context);
        
        // Starts empty; subclasses supply disabled text by overriding getDisabledTipText.
        mAttrDisabledTipText = "";
        // A disabledIntent value already read from XML is kept, because getDisabledAction returns
        // mAttrDisabledAction whenever it is non-null.
        mAttrDisabledAction = getDisabledAction(context);

        mAttrTileTitle = getTileTitle(context);

        mAttrTileIcon = getTileIcon(context);
        mAttrTileTipText = getTileTipText(context);
        
        mAttrIntent = getTargetIntent(context);
        mAttrTileTipIcon = getTileTipIcon(context);
        mAttrDisabledSeparatorView = showEmptyView();
        mAttrTileBg = R.drawable.bg_tile;
        mPermissionHandler = getPermissionHandler();
        mFeatureStatus = getFeatureStatus();
        mFeatureCategory = getFeatureCategory();
        // The setup view is enabled only when the status is neither enabled nor activated;
        // bindView recomputes this on every refresh.
        mEnableTileSetupView = isSetupViewOptionEnable(mFeatureStatus.getStatus(this));
    }
    
    private boolean isSetupViewOptionEnable(FeatureStatus.Status status) {
        if(status.enabled || status.activated)
            return false;
        return true;
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        // Only attributes present in the XML are visited, so absent ones keep their field
        // defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeatureFragment);
        final int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int index = a.getIndex(i);
            if (index == R.styleable.FeatureFragment_disabledIcon) {
                mAttrDisabledTileIcon = a.getResourceId(index, 0);
            } else if (index == R.styleable.FeatureFragment_disabledIntent) {
                mAttrDisabledAction = a.getString(index);
            } else if (index == R.styleable.FeatureFragment_disabledFragment) {
                mAttrDisabledFragmentClass = a.getString(index);
            }
        }
        // Recycled once all values have been copied into fields.
        a.recycle();
        // A failed registration is logged at debug level and swallowed, so inflation continues.
        try{
            if(null != mAttrFeature && mConfigFeaturePermission)
                PermissionUtils.registerFeaturePermissions(mAttrFeature, needWriteSystemSettings(), needDrawOverApps(), 
                        needUsagePermission(), getPermissions());
        }catch (Exception e){
            Logger.debug(TAG,"error",e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Registered here and unregistered in onStop, so a DISMISS_DIALOG broadcast is handled
        // only while the fragment is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DISMISS_DIALOG);
        
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver
        (scanRunningDialogReceiver,filter);
        
        // Paired with removeListener in onStop; onLicenseChanged is called at once so the tile
        // shows the current license on start.
        new LicenseManager(getActivity()).addListener(this);
        onLicenseChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                scanRunningDialogReceiver);
        
        new LicenseManager(getActivity()).removeListener(this);
    }

    @Override
    protected boolean takePrerequisiteAction() {
        return false;
    }

    /**
     * Take prerequisite action before quick scan is executed.
     */
    protected boolean quickScanPrerequisiteAction() {
        String reason;
        boolean ret = true;
        
        FeatureStatus.Status status = getFeatureStatus().getStatus(this);
        // Without a status, the method returns true and takes no action.
        if(status == null)
            return ret;
        
        Context context = getContext();
        CharSequence title = getTileTitle(context);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "take prerequisite action on tile " + title + ", status = " + status);

        ConfigManager configManager = ConfigManager.getInstance(context);
        // When isMssb is true, no prerequisite action is taken and true is returned.
        if (configManager.isMssb())
            return ret;  

        // For example: not activated gives the ACTIVATE_PHONE action; activated but not premium
        // gives the disabled action; activated and premium gives an empty reason.
        if (!(status.activated)) {
            reason = QuaveVexIntents.ACTIVATE_PHONE.toString();
        } else if(!status.premium) {
            reason = getDisabledAction(context);
        } else {
            reason = "";
        }

        // With no disabledIntent attribute and a non-premium status, the reason is the
        // post-registration action, so a payment analytics event with trigger "Premium Feature - "
        // plus getName() is reported.
        if (TextUtils.equals(reason, CommonPhoneUtils.getPostRegistrationIntent(getContext()).getAction())) {
            reportBuyFlowAnalytics("Premium Feature - "+getName());
        }

        // If no activity is started for the reason, the disabled fragment is started instead,
        // unless the target fragment is already running and the tile is not repeatable.
        if (!startActivity(reason)) {
            if (!mAttrFragmentRepeatable && isTargetFragmentRunning())
                return ret;
            ret = startFragment(mAttrDisabledFragmentClass, mAttrFragmentContainerView, mAttrFragmentTag);
        }

        return ret;
    }

    @Override
    public void onLicenseChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            // License callbacks are handed to the UI thread before the tile is refreshed; nothing
            // happens while the fragment is detached from an activity.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshTile();
                }
            });
        }
    }

    protected void refreshPremiumView(boolean premium) {
        Activity activity = getActivity();
        // Returns without changes unless the fragment is added and has both a view and an
        // activity.
        if (!isAdded() || getView() == null || activity == null)
            return;
        View premiumView = getView().findViewById(R.id.tile_premium);
        View layout = getView();
        Context context = activity.getApplicationContext();
        if (premiumView != null) {
            // show or hide premium icon
            if (ConfigManager.getInstance(context).hasFreemiumFeature(1)) {
                if(premium)
                    premium = isParentPremium();
            } else {
                premiumView.setVisibility(View.INVISIBLE);
                layout.setBackgroundResource(0);// resetting the background
            }
        }
    }

    /**
     * Walks up the parent fragments and checks whether one of them is a premium feature.
     * @return whether a parent fragment is premium
     */
    private boolean isParentPremium(){
        // Walks parents from the nearest one. It returns true at the first BaseFragment whose
        // isFeaturePremium is true, climbs through FragmentEx parents, and returns false at the
        // first parent of any other type or a cleared reference.
        FragmentRef fragment = getParentFragmentEx();

        while (fragment!=null) {
            if (fragment.get() instanceof BaseFragment && ((BaseFragment)fragment.get()).isFeaturePremium())
                return true;
            else if (fragment.get() instanceof  FragmentEx){
                fragment = ((FragmentEx)fragment.get()).getParentFragmentEx();
            }
            else
                return false;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions are rechecked on every resume, before the tile is redrawn.
        getPermissionHandler().checkPermissions();
        refreshTile();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the handler can process results of the activities it started.
        getPermissionHandler().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPermissionHandler().release();
    }
    

    public void refreshTile() {
        Activity activity = getActivity();
        View layout = getView();
        // Without an activity, a view, an added state or a status, the tile keeps its current
        // look.
        if (activity == null || layout == null || !isAdded())
            return;
        FeatureStatus.Status status = getFeatureStatus().getStatus(this);
        if (status == null)
            return;

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "refresh tile " + getTileTitle(activity) + " status = " + status);

        bindView(layout, status);
    }
    
    /**
     * For example, an enabled status with missingPermission shows the missing-permission tip with
     * the reminder on, and needsAccess shows the access tip with the reminder on. Any other
     * enabled status shows the normal tip with the reminder off. A disabled status shows the
     * disabled tip and icon with the reminder off.
     */
    protected void bindView(View view, FeatureStatus.Status status) {
        Context context = getContext();

        boolean featureVisible = isFeatureVisible();
        boolean enableTileTipView = true;
        CharSequence tipText;

        // A tile whose feature is not visible is hidden, but its view is still bound.
        setHidden(!featureVisible);

        refreshPremiumView(status.premium);
        setTileTitle(getTileTitle(context));

        showTileSetupView(isSetupViewOptionEnable(status));
        if (status.enabled) {
            setTileIcon(getTileIcon(context));
            
            if (status.missingPermission) {
                tipText = getString(R.string.missing_permission);
            }  else if (status.needsAccess) {
                tipText = getString(R.string.enable_access_to_this_feature);
            } else {
                tipText = getTileTipText(context);
                enableTileTipView = false;
            }
        } else  {
            tipText = getDisabledTipText(context);
            setTileIcon(getDisableTitleIcon(context));
            enableTileTipView = false;
        }

        if (Logger.isLoggable(TAG, Log.INFO) && !TextUtils.isEmpty(tipText))
            Logger.info(TAG, "Tile " + getTileTitle(context) + ", tip = " + tipText);

        setTileTipText(tipText);
        setTileNeedReminder(enableTileTipView);
    }

    /**
     * The event is sent only when the report session is enabled; every field except the trigger is
     * fixed.
     */
    private void reportBuyFlowAnalytics(String trigger) {
        ReportSession reportSession;
        reportSession = new ReportSessionImpl(getActivity());
        if(reportSession.isEnabled()){
            Report report   = ReportFactory.createReport("event");
            report.putField("event", "payment_flow_trigger");
            report.putField("feature", "Payment");
            report.putField("category", "Payment");
            report.putField("action", "Payment Triggered");
            report.putField("trigger", trigger);
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            reportSession.send(report);
        }
    }

    /**
     * Check the attribute value of feature. If the feature URI is not empty, it is used as the feature.
     * @param context The context.
     */
    protected void checkAttrFeature(Context context) {
        String feature = getFeatureUri(context);
        // An empty URI leaves the current mAttrFeature unchanged.
        if (!TextUtils.isEmpty(feature)) {
            mAttrFeature = feature;
        }
    }
    
    /**
     * Helper method for checking if feature is visible.
     * @param context The context.
     * @return True if the feature is visible on tile.
     */
    public boolean isFeatureVisibleWithCheck(Context context) {
        // Both feature checks run first, so isFeatureVisible sees the updated feature.
        checkAttrFeature(context);
        checkFeatureUri(context);
        // check visibility
        return isFeatureVisible();
    }

    /**
     *  set attribute feature which should be shown in tile
     * @param context The context.
     */
    public void setFeatureUri(Context context) {
        checkAttrFeature(context);
        checkFeatureUri(context);
    }

    /**
     * get the category of feature.
     */
    public abstract FeatureCategory getFeatureCategory();

    public FeatureStatus getFeatureStatus() {
        // Created once on first use and reused on later calls.
        if (mFeatureStatus == null) {
            mFeatureStatus = new FeatureStatus();
        }
        return mFeatureStatus;
    }
    
    @Override
    public PermissionHandler getPermissionHandler() {
        // Created lazily, because onResume, onActivityResult and onDestroy may call this before
        // onInitializeAttributes stores a handler.
        if (mPermissionHandler == null) {
            mPermissionHandler = new PermissionHandler(this);
        }
        return mPermissionHandler;
    }
    
    /**
     * Return PermissionGuides.Data for permission guide view.
     * @return PermissionGuides.Data
     */
    public PermissionGuides.Data getPermissionGuideData() {
        // Empty texts by default; subclasses that show a guide override this.
        return new PermissionGuides.Data("","","");
    }
    
    @Override
    public void onPermissionsGranted() {
        // Replays the tile click once the missing permissions are granted.
        onClick(getView());
    }
    
    @Override
    public boolean needWriteSystemSettings() {
        return false;
    }

    @Override
    public boolean needDrawOverApps() {
        return false;
    }

    @Override
    public boolean needUsagePermission() {
        return false;
    }
    
    /**
     * Return true for showing custom guide view rather than default permission guide view.
     */
    public boolean showCustomPermissionGuide() {
        return false;
    }

    @Override
    public BaseFragment getHostFragment() {
        return this;
    }

    /**
     * Return true if tile need a empty view.
     * @return True if empty view is need.
     */
    public abstract boolean showEmptyView();
    
    /**
     * Return the tile icon that is displayed as tip icon.
     * @param context
     * @return The icon that is displayed as tip icon.
     */
    public abstract int getTileTipIcon(Context context);
    
    /**
     * Return the title of navigator.
     *
     * @param context
     *            The context.
     * @return The title of the navigator.
     */
    public abstract CharSequence getTileTitle(Context context);

    /**
     * Return the text that is displayed as tip text.
     *
     * @param context
     * @return The text that is displayed as tip text.
     */
    protected CharSequence getTileTipText(Context context) {
        return mAttrTileTipText;
    }
    
    /**
     * Return the text that is displayed as tip text when features is disabled.
     */
    protected CharSequence getDisabledTipText(Context context) {
        return mAttrDisabledTipText;
    }

    /**
     * Return the id of resource that is used to display as tile's icon when
     * featured is disabled.
     */
    protected int getDisableTitleIcon(Context context) {
        // For example, with no disabledIcon attribute the value is 0, so the normal tile icon is
        // returned.
        return mAttrDisabledTileIcon == 0 ? mAttrTileIcon : mAttrDisabledTileIcon;
    }

    protected String getDisabledAction(Context context) {
        return mAttrDisabledAction != null ? mAttrDisabledAction : CommonPhoneUtils.getPostRegistrationIntent(context).getAction();
    }

    protected boolean isPremiumUser(Context context) {
        LicenseManager license = new LicenseManager(context);
        // True only for license types 1, 3 or 4.
        return license.getLicenseType() == 1 ||
                license.getLicenseType() == 3 ||
                license.getLicenseType() == 4;
    }

    /**
     * Builds a cancelable dialog whose OK button dismisses it. The dialog is stored so the
     * DISMISS_DIALOG receiver can close it, and each call replaces the stored one. The caller must
     * show it.
     */
    public Dialog scanRunningInfoDialog(){
        DialogInterface.OnClickListener okClickListener;
        AlertDialogBuilder idleDialogbuilder = new AlertDialogBuilder(getActivity());

        okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        };
        idleDialogbuilder.setMessage(getActivity().getString(R.string.quick_scan_running_desc));
        idleDialogbuilder.setPositiveButton(R.string.ok_string, 0,okClickListener);
        scanRunningInfoDialog = idleDialogbuilder.create();
        scanRunningInfoDialog.setCancelable(true);
        return scanRunningInfoDialog;
    }

    /**
     * Get feature uri
     * @param context The context.
     * @return The URI of the feature. Used to check the visibility of the
     * feature.
     */
    public abstract String getFeatureUri(Context context);

    /**
     * Return intent string which is used to bring up activity on clicking the
     * tile.
     *
     * @param context
     *            The context.
     * @return The intent string which is used to bring up activity on clicking
     *         the tile.
     */
    public abstract String getTargetIntent(Context context);

    /**
     * Return the id of resource that is used to display as tile's icon.
     *
     * @param context
     *            The context.
     * @return The id of resource that is used to display as tile's icon.
     */
    public abstract int getTileIcon(Context context);

    public boolean isFeatureVisibleCard(Context context, String feature) {
        return new LicenseManager(context).isFeatureVisible(feature);
    }

    public boolean isVSMEnabled(Context context) {
        return new LicenseManager(context).isFeatureEnabled(VSM_FEATURE_URI);
    }
    public boolean isAPEnabled(Context context) {
        String feature = context.getResources().getString(R.string.feature_aa);
        return new LicenseManager(context).isFeatureEnabled(feature);
    }

    public boolean isWifiEnabled(Context context) {
        return new LicenseManager(context).isFeatureEnabled(WIFI_FEATURE_URI);
    }
    public boolean isVSMVisible(Context context) {
        return new LicenseManager(context).isFeatureVisible(VSM_FEATURE_URI);
    }
    public boolean isAPVisible(Context context) {
        String feature = context.getResources().getString(R.string.feature_aa);
        return new LicenseManager(getActivity()).isFeatureVisible(feature);
    }

    public boolean isWifiVisible(Context context) {
        // Requires both license visibility and Wi-Fi scan support in the settings store.
        return new LicenseManager(context).isFeatureVisible(WIFI_FEATURE_URI) && SettingsStore.getInstance(getContext()).isWifiScanSupported();
    }

    public boolean isHideScanFragment() {
        // The scan fragment is hidden only when none of VSM, AP or Wi-Fi is visible.
        if (isVSMVisible(getContext()) ||
                isAPVisible(getContext()) ||
                isWifiVisible(getContext())) {
            return false;
        }
        return true;
    }

    public boolean isVSMPremium(Context context) {
        return new LicenseManager(context).isFeaturePremium(VSM_FEATURE_URI);
    }

    public boolean isAPPremium(Context context) {
        String feature = context.getResources().getString(R.string.feature_aa);
        return new LicenseManager(context).isFeaturePremium(feature);
    }

    public boolean isWifiPremium(Context context) {
        return new LicenseManager(context).isFeaturePremium(WIFI_FEATURE_URI);
    }

    public String getReportTrigger() {
        return getTrigger();
    }

    private PermissionHandler mPermissionHandler;

    /**
     * Local broadcast action; receiving it while the fragment is started dismisses the
     * scan-running dialog.
     */
    public static final String DISMISS_DIALOG = "com.quavevex.suite.fragments.DISMISS_DIALOG";

    private BroadcastReceiver scanRunningDialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Local Receiver receive :"+ intent.getAction());
            
            if(intent.getAction() == DISMISS_DIALOG){
                // Dismisses only when a dialog exists and is currently showing.
                if (scanRunningInfoDialog != null && scanRunningInfoDialog.isShowing()){
                    scanRunningInfoDialog.dismiss();
                }
            }
        }
    };

    protected Bundle getPremiumFeatureBundle(String featureKey) {
        Bundle bundle;
        // Returns null when the fragment is not premium.
        if (isFeaturePremium()) {
            bundle = new Bundle();
            bundle.putString("premium_feature_key", featureKey);
        } else {
            bundle = null;
        }
        return bundle;
    }

    protected Bundle getFeatureCommonBundle(String featureKey, String action) {
        // For example, a premium fragment gets only premium_feature_key; otherwise the bundle
        // holds only action_after_activation.
        Bundle mBundle = getPremiumFeatureBundle(featureKey);
        if (mBundle == null)
        {
            mBundle = new Bundle();
            mBundle.putString("action_after_activation", action);
        }  return mBundle;
    }

    public boolean captureCamCardFragmentShouldShow(Context application){
        // Returns false for a null context. It also returns false when the feature is unlicensed
        // and the user_registered preference is true, and when it is licensed with license type 1,
        // 3 or 4. Every other case returns true.
        if (application == null)
            return false;
        LicenseManager licenseMgr;
        licenseMgr = new LicenseManager(application);
        int licenseType = licenseMgr.getLicenseType();
        FeatureUri featureUri = new FeatureUri(application, application.getString(R.string.feature_mugshot));
        if (!featureUri.isLicensed() && PreferenceReader.getBoolean(application, "user_registered"))
            return false;
        else if (featureUri.isLicensed() &&
                ((1 == licenseType) ||
                        (3 == licenseType) ||
                        (4 == licenseType)))
        {
            return false;
        }
        return true;
    }
}
