/*
 * A Service with no behaviour of its own; it refuses binding by returning null from onBind.
 */
package com.renratro.android.common.service.beans;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PersistentEventQueueMonitorServiceBean extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
