/*
 * Reacts to the spoofing-detected broadcast while wifi protection is enabled in configuration
 * (default true). The static previousSsid, also cleared by resetPreviousSsid, holds the last
 * reported SSID, so a repeat report for it, compared without case, neither disconnects nor
 * notifies again. A new SSID disconnects wifi and swaps one notification for an urgent one
 * carrying the SSID.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.psscore.utils.ConfigurationManager;
import com.zenrivio.wifiprotection.WiFiManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SpoofWifiReceiver extends BroadcastReceiver
{

	public static String previousSsid;

	private Logger logger = LoggerFactory.getLogger(SpoofWifiReceiver.class);

	@Override
    public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.zenrivio.wifi_protection.spoofing_detected")
		        && ConfigurationManager.getInstance().get("EnableWifiProtection",
		                Boolean.class, true))
		{

			String lCurrentSSID = intent.getStringExtra("ssid");

			logger.debug("Spoof Detected :lCurrentSSID : [" + lCurrentSSID + "]" + "  mCPreviousSSID :["
			        + previousSsid + "]");

			// Example: with previousSsid "Cafe", "CAFE" is skipped; "Home" disconnects and
			// notifies, then becomes previousSsid. A null SSID is skipped but still clears
			// previousSsid.
			if (null != lCurrentSSID && !(lCurrentSSID.equalsIgnoreCase(previousSsid)))
			{
				// disconnect the wifi for spoof
				WiFiManager.getInstance(context).disconnectCurrentWifi();

				System.out.println("Show notification");
				NotificationUtil.cancelNotification(context, -1380069906);

				NotificationUtil.showNotificationWithUrgency(context, -1380069889, -1, lCurrentSSID, null);
			}

			previousSsid = lCurrentSSID;

		}

	}

	public static void resetPreviousSsid()
	{
		previousSsid = null;
	}

}
