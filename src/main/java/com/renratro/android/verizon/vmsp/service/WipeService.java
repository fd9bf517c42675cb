/*
 * Subclass of the shared WipeService whose scheduleAlarm override schedules nothing.
 */
package com.renratro.android.verizon.vmsp.service;

public class WipeService extends com.renratro.android.wipe.service.WipeService
{

	@Override
	public void scheduleAlarm()
	{
		// Intentionally does nothing.
	}
}
