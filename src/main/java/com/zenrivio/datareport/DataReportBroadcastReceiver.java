/*
 * Receives postponable broadcasts and passes each intent and its context to the DataReportHandler
 * singleton, logging the intent first when Logger allows level 3.
 */
package com.zenrivio.datareport;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.framework.PostponableReceiver;
import com.zenrivio.android.logging.Logger;

public class DataReportBroadcastReceiver extends PostponableReceiver {
	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		if (Logger.isLoggable("DataReportBroadcastReceiver", 3))
			Logger.debug("DataReportBroadcastReceiver", "handleBroadcast " + intent.toString());
		DataReportHandler.getInstance(context).handle(context, intent);
	}
}
