/*
 * Shows a card saying that blocked networks are not available, only on Android O (API 26) and
 * newer. On older versions the card is hidden and its message is never filled in. The layout
 * resource is set in onInitializeAttributes.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.utils.HtmlUtils;
import com.quavevex.suite.R;

/**
 * Card telling the user that blocked networks are not available on Android O and newer.
 */
public class VZWBlackListWiFiFeaturNotAvailable extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean isAndroidOAndOnwards = isAndroidOreoOrNewer();
        // The text is set only when the card will be visible, and never on a null view.
        if (view != null && isAndroidOAndOnwards) {
            setMessageText(view);
        }
        // Visibility is set even when view is null, so older versions always hide the card.
        setVisibility(isAndroidOAndOnwards ? View.VISIBLE : View.GONE);
    }

    private void setMessageText(View v) {
        TextView messageView = v.findViewById(R.id.tv_blocked_nw_msg);
        // The message resource is parsed as HTML before display.
        messageView.setText(HtmlUtils.fromHtml(getString(R.string.blocked_network_feature_not_available_msg)));
    }

    private boolean isAndroidOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Names the layout resource for this card, whose tv_blocked_nw_msg view receives the
		// message.
		mAttrLayout = R.layout.wifi_blocked_nw_feature_not_available;
	}
}
