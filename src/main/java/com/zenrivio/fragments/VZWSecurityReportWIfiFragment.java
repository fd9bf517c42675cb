/*
 * Shows a report on Wi-Fi protection: attacks detected, bytes protected by traffic scanning,
 * counts of allowed and blocked saved networks, and counts of protected and unprotected networks
 * over the last 24 hours. bindViews fills the views from SettingsStore, WifiProtectionManager and
 * SavedNetworksCounter, and it resets both network counts to 0 through setNetworkControlsEnabled.
 * onResume then reads the real 24-hour counts from NetworkLogStorage and registers a local
 * receiver for "NETWORK_LOG_CHANGED". That receiver queries the counts again and passes them to a
 * main-looper Handler as message 1, and the Handler writes them into the count views. onPause
 * unregisters the receiver, so live updates arrive only while the fragment is resumed.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.verizon.wifi.ui.SavedNetworksCounter;
import com.zenrivio.wifiprotection.WifiProtectionManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

public class VZWSecurityReportWIfiFragment extends StatusFeatureFragment {

    private static final String TAG = VZWSecurityReportWIfiFragment.class.getSimpleName();
    private TextView trafficScanText, attackDetectText, attackDetectCountText, trafficScanCountText,
            allowedNetworkCountText, blockNetworkCountText, allowedNetworkText, blockNetworkText,
            protectedNetworkText, protectedNetworkCountText, unprotectedNetworkText, unprotectedNetworkCountText, pageTitle;

    private View rootView;
    /**
     * Assigned in onCreateView. Both onResume and the broadcast receiver query it, so each of them
     * relies on onCreateView having run first.
     */
    private NetworkLogStorage storageManager;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.security_report_wifi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        storageManager = NetworkLogStorage.getInstance(getContext());
        if(rootView != null){
            bindViews(this.rootView);
        }
        return this.rootView;
    }

    private void bindViews(View rootView){
        final Activity activity = getActivity();
        this.attackDetectText = rootView.findViewById(R.id.txt_attackdetect);
        this.trafficScanText = rootView.findViewById(R.id.txt_trafficscan);
        this.attackDetectCountText = rootView.findViewById(R.id.txt_attackdetectcount);
        this.trafficScanCountText = rootView.findViewById(R.id.txt_trafficscancount);

        this.allowedNetworkCountText = rootView.findViewById(R.id.txt_allowednetworkcount);
        this.blockNetworkCountText = rootView.findViewById(R.id.txt_blocknetworkcount);
        this.allowedNetworkText = rootView.findViewById(R.id.txt_allowednetwork);
        this.blockNetworkText = rootView.findViewById(R.id.txt_blocknetwork);

        this.protectedNetworkText = rootView.findViewById(R.id.txt_protectednetwork);
        this.unprotectedNetworkText = rootView.findViewById(R.id.txt_unprotectednetwork);
        this.protectedNetworkCountText = rootView.findViewById(R.id.txt_protectednetworkcount);
        this.unprotectedNetworkCountText = rootView.findViewById(R.id.txt_unprotectednetworkcount);
        this.pageTitle = rootView.findViewById(R.id.pageTitle);

        updateAccessibility();
        // The attack count comes from SettingsStore. The traffic-scan figures come from the
        // WifiProtectionManager singleton.
        long attackDetectCount = SettingsStore.getInstance(activity).getAttackDetectCount();
        long trafficScanCount = WifiProtectionManager.getInstance().getTrafficScanCount();
        String bytesProtected = WifiProtectionManager.getInstance().getProtectedText();
        Spanned spannedsp = null;
        // The protected-bytes text is built only after at least one traffic scan. Below that,
        // spannedsp stays null and the count view keeps whatever text it already had.
        if (trafficScanCount >= 1) {
            // The colour is masked to its low 24 bits, which drops the alpha channel, so the hex
            // is always six digits. For example, a colour of 0xFF336699 becomes <font
            // color="#336699">. The formatted string resource wraps bytesProtected.
            String trafficScanCountStr = String.format("<font color=\"#%06X\">%s</font>", new Object[] {
                    0xFFFFFF & activity.getResources().getColor(R.color.text_view_title_color),
                    activity.getString(R.string.activity_protectedByte, bytesProtected) });
            spannedsp = Html.fromHtml(trafficScanCountStr);
        }
        if (spannedsp != null) {
            trafficScanCountText.setText(spannedsp);
        }
        attackDetectCountText.setText(""+attackDetectCount);

        // A fresh SavedNetworksCounter is built for each count. Both whitelist and blacklist
        // counts are shown as decimal strings.
        int allowedWiFiApps = new SavedNetworksCounter(getActivity()).getWhitelistCount();
        allowedNetworkCountText.setText(""+allowedWiFiApps);
        int blockedWiFiApps = new SavedNetworksCounter(getActivity()).getBlacklistCount();
        blockNetworkCountText.setText(""+blockedWiFiApps);

        // This also sets both protected and unprotected counts to "0". Only onResume and the
        // Handler put non-zero values back, and onResume does so right after its own bindViews
        // call.
        setNetworkControlsEnabled(MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity()));
    }

    // Sets the traversal order and focusability depending on touch exploration
    private void updateAccessibility() {
        // On API 22 and later, traversal is chained in two groups: attack label, then its count,
        // then traffic label, then its count; and separately protected label, then its count, then
        // unprotected label, then its count.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP_MR1) {
            attackDetectText.setAccessibilityTraversalBefore(R.id.txt_attackdetectcount);
            attackDetectCountText.setAccessibilityTraversalBefore(R.id.txt_trafficscan);
            trafficScanText.setAccessibilityTraversalBefore(R.id.txt_trafficscancount);
            protectedNetworkText.setAccessibilityTraversalBefore(R.id.txt_protectednetworkcount);
            protectedNetworkCountText.setAccessibilityTraversalBefore(R.id.txt_unprotectednetwork);
            unprotectedNetworkText.setAccessibilityTraversalBefore(R.id.txt_unprotectednetworkcount);
            AccessibilityManager manager = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean isEnabled = manager.isTouchExplorationEnabled();
            // With touch exploration on, every text view becomes focusable and is unselected, and
            // pageTitle is unselected too. With it off, focus is removed from all of them except
            // pageTitle.
            if(isEnabled){
                attackDetectText.setFocusable(true);
                trafficScanText.setFocusable(true);
                attackDetectCountText.setFocusable(true);
                trafficScanCountText.setFocusable(true);
                allowedNetworkCountText.setFocusable(true);
                blockNetworkCountText.setFocusable(true);
                allowedNetworkText.setFocusable(true);
                blockNetworkText.setFocusable(true);
                protectedNetworkText.setFocusable(true);
                unprotectedNetworkText.setFocusable(true);
                protectedNetworkCountText.setFocusable(true);
                unprotectedNetworkCountText.setFocusable(true);
                pageTitle.setSelected(false);
                attackDetectText.setSelected(false);
                trafficScanText.setSelected(false);
                attackDetectCountText.setSelected(false);
                trafficScanCountText.setSelected(false);
                allowedNetworkCountText.setSelected(false);
                blockNetworkCountText.setSelected(false);
                allowedNetworkText.setSelected(false);
                blockNetworkText.setSelected(false);
                protectedNetworkText.setSelected(false);
                unprotectedNetworkText.setSelected(false);
                protectedNetworkCountText.setSelected(false);
                unprotectedNetworkCountText.setSelected(false);
            } else {
                attackDetectText.setFocusable(false);
                trafficScanText.setFocusable(false);
                attackDetectCountText.setFocusable(false);
                trafficScanCountText.setFocusable(false);
                allowedNetworkCountText.setFocusable(false);
                blockNetworkCountText.setFocusable(false);
                allowedNetworkText.setFocusable(false);
                blockNetworkText.setFocusable(false);
                protectedNetworkText.setFocusable(false);
                unprotectedNetworkText.setFocusable(false);
                protectedNetworkCountText.setFocusable(false);
                unprotectedNetworkCountText.setFocusable(false);
            }
        }
    }

    /*
     * Enables or disables the network related controls and resets their counts
     */
    protected void setNetworkControlsEnabled(boolean enabled) {
        // The count views may not be bound yet
        if (protectedNetworkCountText == null  || unprotectedNetworkCountText == null) {
            // Returns with nothing changed when either count view is still null, for example
            // before bindViews has looked them up.
            return;
        }

        // Enabling follows the ESAFE_WIFI component state. The counts are reset to zero on every
        // call, whether enabled is true or false.
        protectedNetworkText.setEnabled(enabled);
        unprotectedNetworkText.setEnabled(enabled);
        protectedNetworkCountText.setEnabled(enabled);
        unprotectedNetworkCountText.setEnabled(enabled);
        protectedNetworkCountText.setText(String.valueOf(0));
        unprotectedNetworkCountText.setText(String.valueOf(0));

    }

    /**
     * Bound to the main looper, so the count views are updated on the UI thread no matter where
     * the message was sent from.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 is handled, which is the code the receiver uses. The two Bundle
            // keys must match the ones the receiver puts; a missing key reads as 0.
            if (msg.what == 1) {
                Bundle networkLogCountBundle = msg.getData();
                int networkProtectedCount = networkLogCountBundle.getInt("network_protected_count");
                int networkUnProtectedCount = networkLogCountBundle.getInt("network_unprotected_count");
                setProtectedCount(networkProtectedCount);
                setUnprotectedCount(networkUnProtectedCount);
            }
        }
    };

    /**
     * Triggered by each "NETWORK_LOG_CHANGED" broadcast while registered. It queries the 24-hour
     * protected and unprotected counts, then hands them to the Handler as message 1 instead of
     * writing to the views directly.
     */
    private BroadcastReceiver networkLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = handler.obtainMessage(1);
            Bundle networkLogCountBundle = new Bundle();
            long currTime = System.currentTimeMillis();
            // 86,400,000 ms is 24 hours, so only network log entries from the last day are
            // counted; the same window is used in onResume.
            long dayAgo = currTime - 86400000L;
            int networkProtectedCount = storageManager.getProtectedCount(dayAgo);
            int neworkUnProtectedCount = storageManager.getUnprotectedCount(dayAgo);
            networkLogCountBundle.putInt("network_protected_count", networkProtectedCount);
            networkLogCountBundle.putInt("network_unprotected_count", neworkUnProtectedCount);
            msg.setData(networkLogCountBundle);
            handler.sendMessage(msg);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if(rootView != null){
            bindViews(this.rootView);
            // Registration happens after bindViews has reset the counts to 0. The initial 24-hour
            // counts are then read and shown right away, and later changes arrive through the
            // receiver.
            registerNetworkLogReceiver();
            long currTime = System.currentTimeMillis();
            long dayAgo = currTime - 86400000L;
            int networkProtectedCount = storageManager.getProtectedCount(dayAgo);
            int neworkUnProtectedCount = storageManager.getUnprotectedCount(dayAgo);
            setProtectedCount(networkProtectedCount);
            setUnprotectedCount(neworkUnProtectedCount);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches the Handler or views
        // while the fragment is paused.
        unregisterNetworkLogReceiver();
    }

    private void setProtectedCount(int count) {
        protectedNetworkCountText.setText(String.valueOf(count));
    }

    private void setUnprotectedCount(int count) {
        unprotectedNetworkCountText.setText(String.valueOf(count));
    }

    private void registerNetworkLogReceiver() {
        // The action must match exactly the string used by whatever sends the local broadcast.
        IntentFilter intentFilter = new IntentFilter("NETWORK_LOG_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(networkLogReceiver, intentFilter);
    }

    private void unregisterNetworkLogReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(networkLogReceiver);
    }

}
