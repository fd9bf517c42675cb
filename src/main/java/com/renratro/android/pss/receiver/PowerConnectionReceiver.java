package com.renratro.android.pss.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.service.beans.ReportRequestService;
import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportsConfigurationsRepository;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PowerConnectionReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(PowerConnectionReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both the global flag, which defaults to false, and the batteryusage report configuration
        // must be enabled; otherwise the broadcast is ignored.
        if (ConfigurationManager.getInstance().get("EnablePssReportsAndroid", Boolean.class, false)
                && ReportsConfigurationsRepository.get("batteryusage").isEnabled) {

            Class<? extends ReportRequestService> serviceClass;
            try {
                // The concrete ReportRequestService is looked up at runtime. Any failure from here
                // on is logged and that broadcast's request is dropped.
                serviceClass = ServiceLocator.getInstance().getImplementation(ReportRequestService.class);
                Intent requestReportService = new Intent(Actions.ANDROID_SERVICE_QUERY_REPORTS, null, context, serviceClass);
                ArrayList<String> reportsToQuery = new ArrayList<String>();
                reportsToQuery.add("batteryusage");
                requestReportService.putStringArrayListExtra("ReportsToQuery", reportsToQuery);

                context.startService(requestReportService);
            } catch (Exception e) {
                logger.error("onReceive failed in DeviceConnetionReceiver", e);
            }
        }
    }
}
