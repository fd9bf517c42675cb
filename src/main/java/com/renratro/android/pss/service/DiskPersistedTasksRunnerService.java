package com.renratro.android.pss.service;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.psscore.communication.validators.ConnectivityValidator;
import com.renratro.android.psscore.communication.validators.IsDataSendingAllowedOnCurrentNetworkValidator;
import com.renratro.psscore.chain.ChainFactory;
import com.renratro.psscore.chain.ReportChain;
import com.renratro.psscore.chain.ReportRegistry;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class DiskPersistedTasksRunnerService extends IntentService {
	final static Logger logger = LoggerFactory.getLogger(DiskPersistedTasksRunnerService.class);
	private ReportChain<Void> reportChain = new PersistedReportsSender(this);


    public DiskPersistedTasksRunnerService() {
        super(DiskPersistedTasksRunnerService.class.getName());
        // PssService registers a different listener under the same "reports" name.
        ReportRegistry.register("reports", new ReportsListener(this));
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	try {
    		// Validators are attached before handle runs; the chain takes no input, hence null.
    		ChainFactory.create(reportChain)
	    		.addValidator(new ConnectivityValidator(this))
	    		.addValidator(new IsDataSendingAllowedOnCurrentNetworkValidator(this))
	    		.handle(null);
    	} catch (Exception e) {
    		// Failures are logged and swallowed so the worker moves on to the next queued intent.
    		logger.error("Failed to send reports", e);
    	}
    }
}
