/*
 * Supplies AbstractManageWiFiFragment with the summary, visibility and tap behaviour of the card
 * used when no saved networks exist. The card is shown only while hasSavedNetworks() is false. Its
 * summary is tinted green while WiFi protection is enabled and darkGrayColor otherwise. A tap does
 * something only while protection is enabled: it builds and shows a new, non-cancelable
 * information dialog whose text depends on the running Android version.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.utils.HtmlUtils;
import com.quavevex.suite.R;

/**
 * Card shown when there are no saved WiFi networks in the list.
 */
public class ManageWiFiNoSavedNetworksFragment extends AbstractManageWiFiFragment {

    @Override
    protected String getSecondarySummary() {
        return updateVisibility();
    }

    @Override
    protected int getTabVisibility() {
        // This is the inverse of ManageWiFiSavedNetworksPresentFragment, so for a given
        // hasSavedNetworks() result exactly one of the two cards is visible.
        return hasSavedNetworks() ? View.GONE : View.VISIBLE;
    }

    private String updateVisibility() {
        // The summary string itself never changes; only its colour follows the protection state.
        int colorRes = (isWifiProtectionEnabled()) ? R.color.renewal_green : darkGrayColor;
        return formatColoredResource(R.string.wifi_no_saved_networks, colorRes);
    }


    @Override
    public boolean takeAction() {
        // With protection disabled the tap is still reported as handled by returning true, so
        // nothing else reacts to it.
        if (isWifiProtectionEnabled()) {
            getSummaryText();
        }
        return true;
    }

    private void getSummaryText() {
        // A new dialog is created on every tap rather than cached.
        Dialog noNetworksDialog = createNoNetworksDialog();
        noNetworksDialog.show();
    }

    private Dialog createNoNetworksDialog() {
        AlertDialogCompat.AlertDialogBuilder builder
                = new AlertDialogCompat.AlertDialogBuilder(getActivity());
        // The back key cannot dismiss it, so the close button below is the only way out.
        builder.setCancelable(false);
        builder.setButton(R.string.btn_close, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        builder.setTitle(R.string.manage_wifi_networks);

        String detailsText;
        // From API 26 (Android O) on, a different explanation string is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            detailsText = getString(R.string.manage_saved_networks_dialog_android_o_onwards);
        } else {
            detailsText = getString(R.string.manage_saved_networks_dialog);
        }

        builder.setMessage(HtmlUtils.fromHtml(detailsText));
        return builder.create();
    }

}
