/*
 * Drives the Safe Wi-Fi dashboard tile. bindView chooses between an active, upsell,
 * license-exhausted or MDN-needed look using the feature status, the license checks and
 * MdnFeatureHelper. takeAction routes a tap to the VPN screen, the purchase flow or MDN
 * collection, in that order of priority. VPN setup runs in onStart on a short-lived HandlerThread,
 * and only when the Safe Wi-Fi component is enabled. An MDN collected by MDNCollectionActivity
 * comes back through onActivityResult, runs an account sync behind a progress dialog, and then
 * refreshes the tile and reruns VPN setup.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.fragment.toolkit.FeatureStatus;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.utils.MdnFeatureHelper;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.license.AccountInfoChecker;
import com.zenrivio.verizon.models.AbstractBaseResponse;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.verizon.web.AccountInfoSync;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

/**
 * Manages the Safe Wi-Fi tile.
 */

public class VZWSafeWifiTileFragment extends TileFeatureFragment implements VpnStateListener {
    public static final String logTag = VZWSafeWifiTileFragment.class.getSimpleName();

    /**
     * The view fields below are filled in by bindView from the most recently bound tile view, so
     * they stay null until the first bind.
     */
    private LinearLayout tile;
    private VZWTextView tileTitle;
    private VZWTextView updateTimestampView;
    private IdentityProgressDialog progressDialog;
    private VpnManager vpnManager;
    private ImageView statusIcon;
    private TextView tileDesc;

    /**
     * Button listener for the MDN notice dialog. After the base listener handles the click, it
     * opens MDN collection, the same flow a tap on the tile starts when an MDN is still needed.
     */
    private BaseMDNCollectionFragment.DialogButtonListener mdnClickListener = new
            BaseMDNCollectionFragment.DialogButtonListener() {

        @Override
        public void onClick(View v) {
            super.onClick(v);
            launchMdnCollection();
        }
    };

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The manager is taken here so that onResume and onPause always have it for adding and
        // removing the listener.
        vpnManager = VpnManager.getInstance(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        // VPN setup is skipped when the fragment is detached or the Safe Wi-Fi component is turned
        // off in config.
        if (context != null
                && MSSComponentConfig.ESAFE_WIFI.isEnabled(context)) {
            initVpn();
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "initialized vpn service");
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The activity's own intent is checked on every resume. handleMdnNotice clears the flag
        // after the dialog is shown, so the notice appears only once per intent.
        handleMdnNotice(getActivity().getIntent());
        // The listener is registered only while the fragment is resumed, and onPause removes it
        // again.
        vpnManager.addVpnStateListener(this);
    }

    @Override public void onPause() {
        super.onPause();
        vpnManager.removeVpnStateListener(this);
    }

    @Override
    public String getFeatureUri(Context context) {
        return getString(R.string.feature_swifi);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.safe_wifi);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_vs_safe_wifi;
    }

    /**
     * Tries the branches in priority order: open Safe Wi-Fi when it is enabled, otherwise start a
     * purchase if an upgrade is allowed and licenses remain, otherwise collect the MDN if it is
     * needed. Whatever branch runs, including none, the result comes from super.takeAction().
     */
    @Override
    public boolean takeAction() {
        MdnFeatureHelper featureHelper = new MdnFeatureHelper(getActivity());

        if (isFeatureEnable())
        {
            reportFeatureSelected();
            Intent intent = QuaveVexIntents.SAFE_WIFI_VPN_ACTIVITY.getIntentObj(getActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else if (LaunchIntents.canUpgrade(getActivity())
                && ! LaunchIntents.isSafeWifiLicenseExhausted(getActivity())) {

            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.PURCHASE_DESIRED,
                    getString(R.string.safe_wifi_upgrade), null, null);

            // The upgrade trigger is stored in settings and also put on the intent, so the
            // post-registration screen can tell which feature started the purchase.
            VerizonSettings.getInstance(getActivity()).setLastTriggerAction(getString(R.string.safe_wifi_upgrade));

            //purchase this license
            Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.safe_wifi_upgrade));
            startActivity(intent);
            // These three flags mark that a purchase flow is now in progress.
            VerizonSettings.getInstance(getActivity()).setPostRegistrationLaunched(true);
            VerizonSettings.getInstance(getActivity()).setUpgradeRequested(true);
            VerizonSettings.getInstance(getActivity()).setPurchaseStarted(true);


            reportEvent();
        }
        else if (featureHelper.isMdnCollectionNeeded())
        {
            launchMdnCollection();
        }
        return super.takeAction();
    }

    public void handleMdnNotice(Intent intent) {
        if (intent != null) {
            // The extra has to be present and true. Writing false back into the same intent stops
            // the next onResume from showing the dialog again.
            if (intent.hasExtra("Key_mdn_collection_notice") && intent.getBooleanExtra("Key_mdn_collection_notice", false)) {
                intent.putExtra("Key_mdn_collection_notice", false);
                showMdnDialog(getActivity(),
                        getString(R.string.mdn_notice_dialog_title),
                        getString(R.string.mdn_skip_message),
                        getString(R.string.mdn_verify_button),
                        mdnClickListener);
            }
        }
    }

    private void launchMdnCollection() {
        Intent intent = new Intent().setClassName(getActivity(), "com.zenrivio.activities.MDNCollectionActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // 13124 is the request code that onActivityResult matches to pick up the collected MDN.
        startActivityForResult(intent, 13124);
    }

    private void reportFeatureSelected() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.SAFE_WIFI_FEATURE_SELECTED,
                null, null, getString(R.string.application_dashboard_report));
    }

    @Override
    protected void bindView(View view, FeatureStatus.Status state) {
        super.bindView(view, state);

        MdnFeatureHelper featureHelper = new MdnFeatureHelper(getActivity());
        // Worked cases. Disabled with the license exhausted gives showExhaust=true,
        // showUpsell=false and showNext=true. Disabled, not exhausted and upgradeable gives
        // showUpsell=true and showNext=false, and the tile stays clickable even though enableTile
        // may be false. Enabled gives showExhaust=false, showUpsell=false and showNext=true.
        boolean showExhaust = LaunchIntents.isSafeWifiLicenseExhausted(getActivity()) && !state.enabled;
        boolean showUpsell = !state.enabled && LaunchIntents.canUpgrade(getActivity()) && !showExhaust;

        boolean showNext = (state.enabled || showExhaust) ? true : false;
        // A disabled tile still counts as enabled when an MDN must be collected and the VPN limit
        // is not reached, because tapping it then starts collection.
        boolean enableTile = (state.enabled ||
                (featureHelper.isMdnCollectionNeeded() && !featureHelper.isVpnLimitReached()))? true : false;

        tileTitle = view.findViewById(R.id.tile_title);
        tile = view.findViewById(R.id.tile);
        updateTimestampView = view.findViewById(R.id.update_ts);

        view.setEnabled(enableTile);
        // Clickability is wider than enablement: an upsell tile looks disabled but can still be
        // tapped to reach the purchase flow.
        view.setClickable(enableTile || showUpsell);
        tile.setFocusable(enableTile || showUpsell);
        tile.setClickable(enableTile || showUpsell);

        setEnableTitleAndIcon(enableTile);
        int iconColor = enableTile ? getActivity().getResources().getColor(R.color.black) : getActivity().getResources().getColor(R.color.text_disable_color);
        ImageView tileIcon = view.findViewById(R.id.tile_icon);
        tileIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        updateTimestampView = view.findViewById(R.id.update_ts);
        updateTimestampView.setVisibility(showUpsell ? View.VISIBLE : View.GONE);
        View nextIcon = view.findViewById(R.id.next);
        nextIcon.setVisibility(showNext ? View.VISIBLE : View.GONE);

        // These are defaults (standard description and disabled indicator). The branches below and
        // updateVpnState overwrite them.
        tileDesc = view.findViewById(R.id.tile_desc);
        tileDesc.setVisibility(View.VISIBLE);
        tileDesc.setText(R.string.safe_wifi_sub_text);

        statusIcon = view.findViewById(R.id.title_status_icon);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.feature_disabled_indicator);


        // Only one branch applies. Enabled shows the live VPN state. Exhausted overrides the
        // clickability set above. MDN-needed either locks the tile when the VPN limit is reached
        // or shows the activate prompt in the update_ts view.
        if (state.enabled) {
            tileDesc.setText(R.string.safe_wifi_sub_text);
            updateTimestampView.setVisibility(View.GONE);
            updateVpnState();

        } else if (showExhaust) {
            tileDesc.setText(R.string.safe_wifi_license_exhaust_msg);
            tile.setFocusable(false);
            tile.setClickable(false);
            setEnableTitleAndIcon(false);

        } else if (featureHelper.isMdnCollectionNeeded()) {
            if (featureHelper.isVpnLimitReached()) {
                tileDesc.setText(R.string.mdn_vpn_exhaust_desc);
                tile.setFocusable(false);
                tile.setClickable(false);
            } else {
                updateTimestampView.setVisibility(View.VISIBLE);
                updateTimestampView.setText(R.string.mdn_activate);
            }
        }
    }

    /**
     * Each call starts a new HandlerThread, so VPN setup runs off the UI thread. The thread quits
     * after its single message. getActivity() is called on that thread when the message is handled.
     */
    private void initVpn() {
        final HandlerThread handlerThread =
                new HandlerThread("VPNInitializationThread");
        handlerThread.start();
        // The handler is bound to the background looper, so handleMessage runs on the new thread,
        // not on the UI thread.
        Handler handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // quit() only stops the looper from taking further messages. The rest of this
                // message is still handled.
                handlerThread.quit();
                Context context = getActivity();
                // The fragment may have been detached by the time the message runs, and then setup
                // is skipped.
                if (context == null) {
                    return;
                }
                boolean isDebugBuild =
                        (0 !=
                                (context.getApplicationInfo().flags &
                                        ApplicationInfo.FLAG_DEBUGGABLE));

                String vpnServerURL = ConfigManager.getInstance(context)
                        .getStringConfig(ConfigManager.Configuration.SAFE_WIFI_VPN_SERVER_URL);

                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, "Server URL "+ vpnServerURL);
                }

                startVpnInitialization(context, isDebugBuild, getClass());
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, "VPN initialized and license changed! Safe Wifi good to go ");
                }
            }
        };
        // An uptime of 0 is already in the past, so the message is handed over right away.
        handler.sendEmptyMessageAtTime(0, 0);


    }

    private static void startVpnInitialization(final Context context,
                                               boolean isDebugBuild, Class debugging) {
        // init is called on the manager for the application context, so setup is not tied to the
        // activity's lifetime.
        VpnManager.getInstance(context.getApplicationContext()).init();

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Starting VPN initialization");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the MDN collection result is handled here. The MDN has to come back with RESULT_OK
        // and a non-empty key_collected_mdn extra before a sync starts.
        if (requestCode == 13124) {
            if (resultCode == Activity.RESULT_OK) {
                //retrive the collected MDN
                if (data != null && data.hasExtra("key_collected_mdn")
                        && !TextUtils.isEmpty(data.getStringExtra("key_collected_mdn"))) {
                    AccountInfoSync accountInfoSync = new AccountInfoSync();

                    // The success and failure callbacks both end in the same refresh, so the
                    // progress dialog is closed whatever the sync result.
                    AccountInfoChecker accountInfoChecker = new AccountInfoChecker(getActivity()) {
                        @Override
                        public void onFailure(Object src,
                                      AbstractBaseResponse responseObject) {
                            super.onFailure(src, responseObject);
                            refreshAfterLicenseChange();
                        }

                        @Override
                        public void onSuccess(Object src,
                                      AbstractBaseResponse responseObject) {
                            super.onSuccess(src, responseObject);
                            refreshAfterLicenseChange();
                        }
                    };
                    accountInfoSync.setCallback(accountInfoChecker);
                    // The checker serves as both the callback and the execute argument. The
                    // progress dialog is shown right after the sync is started.
                    accountInfoSync.execute(accountInfoChecker);
                    showProgressDialog();
                }
            }
        }
    }

    private void refreshAfterLicenseChange() {

        //dismiss the progress dialog
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
                refreshTile();
                initVpn();
            }
        });
    }

    private void showProgressDialog() {
        // A single dialog instance is created lazily and reused by later syncs.
        if (this.progressDialog == null) {
            this.progressDialog = new IdentityProgressDialog(getActivity());
        }
        this.progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    protected void showMdnDialog(Context c, String title, String message,
                             String button1Text, BaseMDNCollectionFragment.DialogButtonListener clickListener) {
        Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so only its single button closes it. The listener gets
        // the dialog through setDialog for that purpose.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_mdn_collect_dialogs);

        TextView alertTitle = dialog.findViewById(R.id.alert_title);
        TextView msg = dialog.findViewById(R.id.message);
        TextView button1 = dialog.findViewById(R.id.button1);

        alertTitle.setText(title);
        msg.setText(message);
        button1.setText(button1Text);

        clickListener.setDialog(dialog);
        button1.setOnClickListener(clickListener);

        dialog.show();
        Window window = dialog.getWindow();
        // The window width is applied after show(). On a screen 1080 px wide, 0.9 × 1080 gives 972
        // px, and the height wraps the content.
        window.setLayout((int) (0.9 * getResources().getDisplayMetrics().widthPixels),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The tile provides no category, target intent, empty view or tip icon. It handles taps itself
     * in takeAction.
     */
    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    @Override
    public String getTargetIntent(Context context) {
        return null;
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    /**
     * Returns the title view from the last bindView call, or null if the tile has not been bound
     * yet.
     */
    public VZWTextView getTileTitleView() {
        return tileTitle;
    }

    public VZWTextView getUpdateTimestampView() {
        return updateTimestampView;
    }

    private void updateVpnState() {
        VPNState currentState = vpnManager.getVpnState();
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Current state " + currentState);
        }
        // UNKNOWN, ERROR and DISCONNECTING count as inactive. CONNECTED and IDLE count as active
        // only when protection is turned on. Any other state reaches default and leaves the
        // description and disabled indicator that bindView just set.
        switch (currentState) {
            case UNKNOWN:
            case ERROR:
            case DISCONNECTING:
                showVpnInactive();
                break;
            case CONNECTED:
            case IDLE:
                if (!vpnManager.isProtectionEnabled()) {
                    showVpnInactive();
                } else {
                    showVpnActive();
                }
                break;
            default:
                break;
        }
    }

    private void showVpnActive() {
        tileDesc.setText(R.string.safe_wifi_active_sub_text);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.feature_enabled_indicator);
        // The state shown on the tile is also saved in SettingsStore, so other code can read
        // whether Safe Wi-Fi is active.
        SettingsStore.getInstance(getContext()).setSafeWifiActive(true);
    }

    private void showVpnInactive() {
        tileDesc.setText(R.string.safe_wifi_sub_text);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.feature_disabled_indicator);
        SettingsStore.getInstance(getContext()).setSafeWifiActive(false);
    }

    /**
     * State changes are only logged here. The tile shows a new state only when it is bound again.
     */
    @Override public void vpnStateChanged(VPNState vpnState) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Vpn State Listener in Safe wifi tile success" + vpnState);
        }
    }

    @Override public void vpnError(SDKException e) {
        if (Logger.isLoggable(logTag, Log.ERROR)) {
            Logger.e(logTag, "Vpn State Listener error" + e.getErrorMessage() + " : " + e.getErrorCode());
        }
        // After an error the description goes back to the standard, inactive text. The status icon
        // is left as it is.
        tileDesc.setText(R.string.safe_wifi_sub_text);
    }
}
