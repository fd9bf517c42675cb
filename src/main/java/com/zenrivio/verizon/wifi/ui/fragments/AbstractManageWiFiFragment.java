/*
 * Base for tab fragments on the manage-Wi-Fi screen. updateContent applies the visibility the
 * subclass chooses and then rebuilds the summary as HTML. The summary's first line is picked by
 * Android release and wrapped in a gray font tag when Wi-Fi protection is off. A line break and
 * the subclass's secondary summary always follow it.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.os.Build;

import com.zenrivio.utils.HtmlUtils;
import com.quavevex.suite.R;

public abstract class AbstractManageWiFiFragment extends AbstractSavedNetworksTabFragment {

	/**
	 * A color resource id, not a color value; formatColored resolves it through getResources().
	 */
	protected static final int darkGrayColor = R.color.dark_gray;

	/**
	 * Update content between whitelist, blacklist and saved wifi networks tab
	 * fragments
	 */
	@Override
	protected void updateContent() {

		updateVisibility();
		updateSummary();
	}

	/**
	 * Applies the visibility chosen by the subclass
	 */
	private void updateVisibility() {

		setVisibility(getTabVisibility());
	}

	protected void updateSummary() {
		StringBuilder builder = new StringBuilder();

		final boolean isWifiProtectionEnabled = isWifiProtectionEnabled();
		String summaryText = getSummaryText();

		if (isWifiProtectionEnabled) {
			builder.append(summaryText);
		} else {
			builder.append(formatColored(summaryText, darkGrayColor));
		}

		// The secondary summary is appended whether or not protection is enabled, and it is never
		// grayed here.
		builder.append("<br/>").append(getSecondarySummary());
		setSummary(HtmlUtils.fromHtml(builder.toString()));
	}

	private String getSummaryText() {

		String summaryText;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			summaryText = getString(R.string.manage_wifi_networks_summary_android_o_onwards);
		} else {
			summaryText = getString(R.string.manage_wifi_networks_summary);
		}

		return summaryText;
	}

	protected String formatColoredResource(final int stringRes, int colorRes) {
		return formatColored(getString(stringRes), colorRes);
	}

	protected String formatColored(final String s, int colorRes) {
		// getColor returns an ARGB int, and the mask drops the alpha byte. %06X then pads the
		// value to six hex digits. For example, 0xFF404040 becomes 0x404040 and gives "#404040",
		// while 0xFF00000A gives "#00000A".
		return String.format("<font color=\"#%06X\">%s</font>", getResources().getColor(colorRes) & 0x00FFFFFF, s);
	}

    protected abstract int getTabVisibility();

    protected abstract String getSecondarySummary();

}
