/*
 * Runs a single scan at a time as a started service. Each start intent goes through
 * handleScanIntent, which, under a class-wide lock, records the intent's action id, server-scan
 * flag and avoid_apk_scan_new_ui flag. It then starts a ScanThread only if no scan has started in
 * this instance. Before the thread starts, scan progress is reset to 0 and the result store is
 * cleared. sendScanFinished hands the action id to the JSON uploader. The two notify tasks check
 * whether the app is in the foreground on a background thread and post a scan notification on the
 * main thread when it is not.
 */
package com.renratro.android.verizon.vmsp.task;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.service.JSONUploaderService;
import com.renratro.android.mts.notification.ScanNotification;
import com.renratro.android.mts.util.AccountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class VerizonHealthScanService extends Service
{
	static Logger logger = LoggerFactory.getLogger( VerizonHealthScanService.class );

	/**
	 * Keeps the last non-null action id seen, so a later intent without one does not erase an
	 * earlier id.
	 */
	String scanId;
	private boolean serverScan = false;
	boolean scanStarted = false;
	/**
	 * Static, so the check-and-set of scanStarted is serialized across all instances and threads
	 * calling handleScanIntent.
	 */
	static final Object scanLock = new Object();
	private ActivityManager activityManager;
	boolean avoidApkScanNewUi = false;

	@Override
	public void onCreate()
	{
		Context context = getApplicationContext();
		activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		handleScanIntent( intent );
		// A killed service is not restarted, so a scan interrupted by process death is not
		// resumed.
		return START_NOT_STICKY;
	}

	/**
	 * Returns null when no definitions file name is stored or the file cannot be opened; a caller
	 * that gets a stream is responsible for closing it.
	 */
	final InputStream openDefinitionsFile()
	{
		String apkName = AppSettings.getInstance( getApplicationContext() ).getString( "mts-filescan-defs-name", "" );
		InputStream in = null;
		if ( !TextUtils.isEmpty( apkName ) )
		{
			try
			{
				in = openFileInput( apkName );
			}
			catch ( IOException e )
			{
				logger.warn( "Error opening " + apkName, e );
			}
		}
		return in;
	}

	private void handleScanIntent( Intent intent )
	{

		if ( intent != null )
		{
			synchronized ( scanLock )
			{
				String scanId = getActionId( intent );
				avoidApkScanNewUi = getAvoidApkScanNewUi( intent );
				serverScan = isServerScanRequested( intent );
				// The id and both flags are updated even when a scan is already running, so a
				// later intent can change them for the scan in progress.
				if ( scanId != null )
				{
					this.scanId = scanId;
				}
				// Once scanStarted is true, later intents start no new thread.
				if ( scanStarted )
					return;

				scanStarted = true;
			}
			// Progress and stored results are reset before the thread starts, so the new scan does
			// not see results from an earlier one.
			MtsComponents.getInstance( getApplicationContext() ).getScanProgress().update( 0, null );
			MtsComponents.getInstance( getApplicationContext() ).getResultStore().clear();
			new ScanThread( this, intent ).start();
		}
	}


	final void sendScanFinished( String actionId, boolean singleScanType )
	{
		Intent intent = new Intent( this, JSONUploaderService.class );
		intent.putExtra( "action_id", actionId );
		// The single-scan-type flag is passed through to the uploader along with the action id.
		intent.putExtra( "mts_scan_type_single", singleScanType );
		intent.setAction( "health_scan_finished" );
		startService( intent );
	}

	private boolean isAppInForeground( Context appContext )
	{
		// A server scan always counts as background, so the notify tasks always post a
		// notification for it.
		if ( serverScan )
		{
			return false;
		}

		// Both checks must pass: the app's process must be foreground and the app must own the top
		// task.
		return isAppProcessForeground( appContext ) && isTopTask( appContext );
	}

	private boolean isTopTask( Context context )
	{
		// Looks only at the single most recent task, taking its top activity's package.
		return context.getPackageName().equals( activityManager.getRunningTasks( 1 ).get( 0 ).topActivity.getPackageName() );
	}

	private boolean isAppProcessForeground( Context context )
	{
		List< ActivityManager.RunningAppProcessInfo > appProcesses = activityManager.getRunningAppProcesses();
		if ( appProcesses != null )
		{
			String packageName = context.getPackageName();
			for ( ActivityManager.RunningAppProcessInfo appProcess : appProcesses )
			{
				if ( appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals( packageName ) )
				{
					// A foreground process with this package name counts only when its importance
					// reason is REASON_UNKNOWN.
					if ( appProcess.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	final class ClientNotifyTask extends AsyncTask
	{
		  @Override
		  protected Object doInBackground(Object[] params) {
		      return checkShouldNotify( (Context[]) params );
		  }

		  /**
		   * onPostExecute runs on the main thread and unboxes the Boolean computed in
		   * doInBackground.
		   */
		  @Override
		  protected void onPostExecute(Object result)
		  {
		      notifyIfNeeded((Boolean) result);
		  }

		protected Boolean checkShouldNotify( Context... contexts )
		{
			return isAppInForeground( contexts[ 0 ] );
		}

		protected void notifyIfNeeded( Boolean result )
		{
			boolean inForeground = result;
			if ( !inForeground )
			{
				AccountUtil.setScanNotification( getApplicationContext(), new ScanNotification( getApplicationContext() ) );
			}
		}
	}

	final class ServerNotifyTask extends AsyncTask
	{
		  @Override
		  protected Object doInBackground(Object[] params) {
		      return checkShouldNotify( (Context[]) params );
		  }

		  @Override
		  protected void onPostExecute(Object result)
		  {
		      notifyIfNeeded((Boolean) result);
		  }

		protected Boolean checkShouldNotify( Context... contexts )
		{
			return isAppInForeground( contexts[ 0 ] );
		}

		protected void notifyIfNeeded( Boolean result )
		{
			boolean inForeground = result;
			if ( !inForeground )
			{
				AccountUtil.setScanNotification( getApplicationContext(), new ScanNotification( getApplicationContext() ) );
			}
		}
	}

	protected boolean isServerScanIntent( Intent intent )
	{
		return intent.getExtras() == null ? false : intent.getExtras().getBoolean( "is_server_scan" );
	}

	private String getActionId( Intent intent )
	{
		return intent.getExtras() == null ? null : intent.getExtras().getString( "action_id" );
	}

	private boolean getAvoidApkScanNewUi( Intent intent )
	{
		// Reads the extra with a default of false, so a missing key behaves the same as no extras.
		return intent.getExtras() == null ? false : intent.getBooleanExtra("avoid_apk_scan_new_ui", false);
	}

	/**
	 * Same test as isServerScanIntent; handleScanIntent uses this one.
	 */
	public boolean isServerScanRequested( Intent intent )
	{
		return intent.getExtras() == null ? false : intent.getExtras().getBoolean( "is_server_scan" );
	}
}
