/*
 * Runs one health scan per intent on the IntentService worker thread, either as a server-triggered
 * scan or as a client-triggered scan chosen by the is_server_scan extra. A client scan calls
 * AccountUtil.startHealthScan with the intent's action id. In both cases the ScanController
 * running, queued and cancelled flags are then cleared, the scan time is stored, and the JSON
 * uploader is started with the same action id. ServerScanTask and ClientScanTask then post a scan
 * notification when the app is not in the foreground. ActionCounter is told the HEALTH_SCAN action
 * completed even when the scan throws.
 */
package com.renratro.android.verizon.vmsp.task;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.mts.scan.ScanController;
import com.renratro.android.mts.service.JSONUploaderService;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.verizon.vmsp.appstate.AppStateChecker;
import com.renratro.android.mts.notification.ScanNotification;

public class HealthScanIntentService extends IntentService
{

	public HealthScanIntentService()
	{
		super( "HealthScanIntentService" );
	}

	/**
	 * The uploader receives the action id and the action "health_scan_finished" so it can match
	 * the upload to this scan.
	 */
	private static final void startUploadService( Context context, String actionId )
	{
		Intent intent = new Intent( context, JSONUploaderService.class );
		intent.putExtra( "action_id", actionId );
		intent.setAction( "health_scan_finished" );
		context.startService( intent );
	}

	protected boolean isServerScan( Intent intent )
	{
		// Absent extras or an absent key both read as a client scan.
		return intent.getExtras() == null ? false : intent.getExtras().getBoolean( "is_server_scan" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{

		Log.d( "HealthScanIntentService", "onHandleIntent" );

		try
		{
			// The server notification task starts before any scan work, while the client task runs
			// only after the upload service has been started.
			if ( isServerScan( intent ) )
			{
				new ServerScanTask( intent ).execute( new Context[] { getApplicationContext() } );
			}
			String actionId = getActionId( intent );

			if ( !isServerScan( intent ) )
			{
				AccountUtil.startHealthScan( this, actionId );
			}

			// The three flags are cleared after startHealthScan returns, so the controller no
			// longer reports a scan running, queued or cancelled.
			ScanController controller = ScanController.getInstance( getApplicationContext() );
			controller.setScanRunning( false );
			controller.setScanQueued( false );
			controller.setScanCancelled( false );

			AppCatalogPrefs.getInstance( getApplicationContext() ).setLastHealthScanTime( System.currentTimeMillis() );

			startUploadService( getApplicationContext(), actionId );

			if ( !HealthScanIntentService.this.isServerScan( intent ) )
			{
				new ClientScanTask( intent ).execute( new Context[] { getApplicationContext() } );
			}
		}
		catch ( Exception e )
		{
			Log.e( this.getClass().getName(), "Error during diagnotsics scan", e );
		}
		// Outside the try, so the completion count is recorded after a failed scan as well.
		ActionCounter.actionCompleted( Actions.HEALTH_SCAN );
	}

	private String getActionId( Intent intent )
	{
		// Only an intent without extras gets a generated id; an intent with extras but no
		// action_id yields null.
		return intent.getExtras() == null ? AccountUtil.generateActionId() : intent.getExtras().getString( "action_id" );
	}

	/**
	 * Raw AsyncTask, so doInBackground casts its Object[] params to Context[] before passing them
	 * on.
	 */
	private final class ServerScanTask extends AsyncTask
	{

		boolean serverScan = false;

		public ServerScanTask( Intent intent )
		{
			serverScan = HealthScanIntentService.this.isServerScan( intent );

		}

		  @Override
		  protected Object doInBackground(Object[] params) {
		      return checkAndNotify( (Context[]) params );
		  }

		protected Void checkAndNotify( Context... contexts )
		{
			Context applicationContext = contexts[ 0 ].getApplicationContext();
			ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService( Context.ACTIVITY_SERVICE );

			// serverScan is read again from the intent, and a notification is posted only when the
			// app is not in the foreground.
			if ( serverScan && !AppStateChecker.isAppInForeground( applicationContext, activityManager ) )
			{
				AccountUtil.setScanNotification( applicationContext, new ScanNotification( applicationContext ) );
			}
			return null;
		}
	}

	private final class ClientScanTask extends AsyncTask
	{

		boolean serverScan = false;

		public ClientScanTask( Intent intent )
		{
			serverScan = HealthScanIntentService.this.isServerScan( intent );

		}
	
		  @Override
		  protected Object doInBackground(Object[] params) {
		      return checkAndNotify( (Context[]) params );
		  }

		protected Void checkAndNotify( Context... contexts )
		{
			Context applicationContext = contexts[ 0 ].getApplicationContext();
			ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService( Context.ACTIVITY_SERVICE );

			// Same check as ServerScanTask with the flag inverted, so exactly one of the two tasks
			// can notify for a given intent.
			if ( !serverScan &&  !AppStateChecker.isAppInForeground( applicationContext, activityManager ) )
			{
				AccountUtil.setScanNotification( applicationContext, new ScanNotification( applicationContext ) );
			}
			return null;
		}
	}
	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

}
