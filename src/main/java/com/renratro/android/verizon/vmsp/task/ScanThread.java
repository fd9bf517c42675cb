package com.renratro.android.verizon.vmsp.task;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.mts.util.AccountUtil;

/**
 * The scan of one start of VerizonHealthScanService, off the main thread: the health scan, then
 * the service takes the next start, hands the finished scan on and tells the user unless the
 * program is in sight.
 */
final class ScanThread extends Thread
{
	private final VerizonHealthScanService service;
	private final Intent intent;

	ScanThread( VerizonHealthScanService service, Intent intent )
	{
		super( "VerizonHealthScan" );
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		Context context = service.getApplicationContext();
		AccountUtil.runHealthScan( context );
		String actionId;
		synchronized ( VerizonHealthScanService.scanLock )
		{
			actionId = service.scanId;
			service.scanStarted = false;
		}
		service.sendScanFinished( actionId, intent.getIntExtra( "mts_scan_type", 0 ) != 0 );
		if ( service.isServerScanIntent( intent ) )
		{
			service.new ServerNotifyTask().execute( new Context[] { context } );
		}
		else
		{
			service.new ClientNotifyTask().execute( new Context[] { context } );
		}
	}
}
