/*
 * Shows a confirmation dialog for a server-requested action on one package and reports the
 * outcome. startAction and finishAndDequeueNext keep a static queue guarded by the class lock, so
 * only one dialog runs at a time and each finish starts the next queued intent. On OK the file
 * named by the "file" extra is deleted; a successful delete runs performRemediation, and anything
 * else makes completeAction report failure. Uninstall actions report through AppUsageUtils
 * followed by a sync, while other actions queue a remediation event and upload it. Leaving the
 * screen without confirming starts a 1.5 s timer that ends the dialog unless onResume interrupts
 * it first.
 */
package com.renratro.android.mts.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.mts.R;
import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.util.AppUsageUtils;
import com.renratro.android.security.event.EventFactory;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.util.util.IconLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ServerActionNotifierActivity extends Activity {
	private static final Logger logger = LoggerFactory
			.getLogger(ServerActionNotifierActivity.class);
	private Button okButton;
	private Button cancelButton;
	String actionId;
	ScreenStateReceiver screenReceiver;
	boolean actionConfirmed = false;
	private Thread pendingFinish;
	private String appName;
	private String appIdentifier;
	/**
	 * Shared by every instance and touched only inside the two synchronized static methods.
	 * Intents wait here in arrival order while actionInProgress is true.
	 */
	private static List<Intent> pendingIntents = new ArrayList<Intent>();
	private static boolean actionInProgress = false;
	private final AppManager deviceStatus = createDeviceStatus();
	private EventQueue eventQueue;
	private TextView packageTextView;
	String packageName;

	
	
	/**
	 * The first call launches at once and sets actionInProgress, and later calls only queue.
	 * NEW_TASK lets this start from a non-activity context.
	 */
	public static synchronized void startAction(Context context,
			String sPackageName, String actionId, String action) {
		Intent intent = new Intent(context,
				ServerActionNotifierActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("pkg", sPackageName);
		intent.putExtra("action_id", actionId);
		intent.setAction(action);
		
		if (actionInProgress) {
			pendingIntents.add(intent);
		} else {
			actionInProgress = true;
			context.startActivity(intent);
		}
	}

	public static synchronized void finishAndDequeueNext(Activity activity) { 
		activity.finish();
		// The next queued intent is started from the finishing activity. actionInProgress is
		// cleared only when the queue is empty, so it stays true through the hand-off.
		if (pendingIntents.size() > 0) {
			activity.startActivity(pendingIntents.remove(0));
		} else {
			actionInProgress = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// On failure the dialog finishes and returns before the screen receiver is created,
			// which is why onDestroy checks for null.
			eventQueue = EventQueue.getInstance(this);
		} catch (IOException e) {
			logger.error("Failed to initialize XML event queue due to unexpected IO exception.  Finishing activity.", e);
			finishAndDequeueNext(this);
			return;
		}
		
		screenReceiver = new ScreenStateReceiver();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete_stop_dialog);

		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered here and unregistered in onDestroy.
		registerReceiver(screenReceiver, screenStateFilter);

		Intent launchIntent = getIntent(); 
		AppInfo targetApp = null;
		packageName = launchIntent.getStringExtra("pkg");
		if (packageName != null) {
			targetApp = deviceStatus.getAppInfo(packageName);
		}
		
		if (targetApp != null) {
			appName = targetApp.appName;
			appIdentifier = targetApp.hash;
			
		}
		actionId = launchIntent.getStringExtra("action_id");
		
		// Fails at once when no package was given, or when an uninstall targets a package
		// AppManager does not know. completeAction(false) reports "failed".
		if (TextUtils.isEmpty(packageName)
				|| ("uninstallAction".equals(launchIntent.getAction()) && targetApp == null)) {
			completeAction(false); // report the action as failed when the target app is unknown
			finishAndDequeueNext(this);
		}
	}
	
	@Override
	protected
	void onDestroy() {
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back within 1.5 s cancels the auto-finish timer started in onPause.
		if (pendingFinish != null) {
			pendingFinish.interrupt();
			pendingFinish = null;
		}
		// After OK, a package that is still installed counts as failed, and one that is gone
		// counts as remediated.
		if (actionConfirmed) {
			if(IconLoader.isPackageInstalled(getPackageManager(), packageName)){
				
				completeAction(false);
			}else{
				performRemediation();
				
			}
			finishAndDequeueNext(this);
		} else {
			setupButtons();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back counts as a cancel and is reported with status "canceled".
		completeAction(true);
		finishAndDequeueNext(this);
	}

	@Override
	protected void onPause() {
		// Only an unconfirmed dialog that is pausing without finishing gets the timer. An
		// interrupt from onResume makes run return without finishing.
		if(!actionConfirmed && !isFinishing()) {
			Thread th = new Thread()
			{
				
				@Override
				public void run() {
					try {
						Thread.sleep(1500);
						logger.debug("Action Notifier Finished: Reopen Repeat Alarm");
					} catch (InterruptedException e) {
						return;
					} 
					// Runs on the timer thread. The method is synchronized on the class, so it
					// cannot interleave with startAction.
					finishAndDequeueNext(ServerActionNotifierActivity.this);
				}
			};
			pendingFinish = th;
			th.start();
		} 
		super.onPause();
	}
	
	private void setupButtons() {
		String action  = getIntent().getAction();

		okButton = findViewById(R.id.uninstall_ok_button);
		cancelButton = findViewById(R.id.uninstall_cancel_button);
		packageTextView = findViewById(R.id.package_text_view);
	
		if("uninstallAction".equals(action)){
			// The app name is HTML-escaped before being inserted into the markup string.
			packageTextView.setText(Html.fromHtml(this.getString(R.string.uninstall_text,TextUtils.htmlEncode(appName))));
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionConfirmed = true;
				deleteFileAndContinue(getIntent().getStringExtra("file"));
				finishAndDequeueNext(ServerActionNotifierActivity.this);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				    completeAction(true);
					finishAndDequeueNext(ServerActionNotifierActivity.this);
				
			}
		});
	}

	private void deleteFileAndContinue(String filepath) {
		boolean didDelete = false;
		// A missing, empty or undeletable path reports failure. Only a successful delete reaches
		// performRemediation.
		if (!TextUtils.isEmpty(filepath)) {
			File file = new File(filepath);
			if (file.exists()) {
				didDelete = file.delete();
			}
		}
		if (didDelete) {
			performRemediation();
		} else {
			completeAction(false);
		}
	}

	protected AppManager createDeviceStatus() {
		return AppManager.getInstance();
	}

	class ScreenStateReceiver extends BroadcastReceiver {
		public boolean screenOn;

		private ScreenStateReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			}
		}
		
	}
	
	private void performRemediation(){
		if ("uninstallAction".equals(getIntent().getAction())) {
			AppUsageUtils.reportSuccess(this,packageName,appName,appIdentifier,actionId);
			MtsComponents.getInstance(getApplicationContext()).sync(null, 0);
		}else{
			addEventToQueue("remediationPerformed", EventFactory.createRemediationPerformed(packageName, null, actionId));
			MtsComponents.getInstance(getApplicationContext()).getEventUploader().upload();
		}
	}
	
	private void completeAction(boolean canceled) {
		String status ="failed";
		// The status reaches only the uninstall report; the other branch always queues
		// remediationFailed.
		if(true == canceled){
			status = "canceled";
			
		}
		if ("uninstallAction".equals(getIntent().getAction())) {
			AppUsageUtils.reportResult(this,packageName,appName,appIdentifier,actionId,status);
			MtsComponents.getInstance(getApplicationContext()).sync(null, 0);
		}else{
			addEventToQueue("remediationFailed", EventFactory.createRemediationFailed(getIntent().getStringExtra("pkg"), actionId));
			MtsComponents.getInstance(getApplicationContext()).getEventUploader().upload();
		}
	}
	
	private void addEventToQueue(String eventType, String eventXml){
		try {
			// On an IO failure the event is logged with its XML and dropped, and the caller is not
			// told.
			eventQueue.add(eventType, eventXml);
		} catch (IOException e) {
			logger.error("Failed to add event to XML event queue due to unexpected IO exception.  [XML : " + eventXml + "]", e);
		}
	}
	
}
