package com.renratro.android.verizon.vmsp.service;

import com.renratro.android.mts.util.AccountUtil;

/**
 * The scan of HealthScanService off the main thread: the health scan, then the service takes the
 * next start and hands the finished scan on.
 */
class ScanWorker extends Thread
{
	private final HealthScanService service;

	ScanWorker( HealthScanService service )
	{
		super( "HealthScan" );
		this.service = service;
	}

	@Override
	public void run()
	{
		AccountUtil.runHealthScan( service.getApplicationContext() );
		String actionId;
		synchronized ( HealthScanService.lock )
		{
			actionId = service.actionId;
			service.scanning = false;
		}
		service.notifyScanFinished( actionId );
	}
}
