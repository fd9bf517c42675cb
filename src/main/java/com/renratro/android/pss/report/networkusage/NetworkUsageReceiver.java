/*
 * Broadcast receiver that starts NetworkUsageService only when Android reports are switched on in
 * configuration and the networkusage report configuration is enabled.
 */
package com.renratro.android.pss.report.networkusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportsConfigurationsRepository;
import com.renratro.psscore.utils.ConfigurationManager;

public class NetworkUsageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag defaults to false, so without that setting nothing starts, and the repository
		// lookup runs only once the flag is true.
		if (ConfigurationManager.getInstance().get("EnablePssReportsAndroid", Boolean.class,
				false) && ReportsConfigurationsRepository.get("networkusage").isEnabled) {
			context.startService(new Intent(context, NetworkUsageService.class));
		}
	}
}
