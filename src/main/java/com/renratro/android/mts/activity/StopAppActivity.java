/*
 * Asks the user to confirm stopping one app and reports the answer. It keeps its own static queue
 * and busy flag, separate from ServerActionNotifierActivity's, so only one stop prompt shows at a
 * time. onCreate looks the package up in AppManager, and an unknown app is reported "failed" and
 * finished. OK reports the stop as succeeded and cancel reports "canceled". Either way
 * finishAndDequeueNext then starts the next queued prompt or clears the flag.
 */
package com.renratro.android.mts.activity;

import android.app.Activity;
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
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.util.AppUsageUtils;

import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * A client may request the server to perform some action such as stopping an application. This is 
 * an activity used to prompt the user and confirm if they want to perform such an action.
 */
public class StopAppActivity extends Activity {
	
	private static Logger logger = LoggerFactory.getLogger(StopAppActivity.class);
	private Button okButton;
	private Button cancelButton;
	String actionId;
	AppInfo targetApp;
	/**
	 * Read and changed only inside this class's two synchronized static methods.
	 */
	private static List<Intent> pendingIntents = new ArrayList<Intent>();
	private static boolean actionInProgress = false;
	private final AppManager deviceStatus = createDeviceStatus();
	private TextView packageTextView;
	
	
	/**
	 * The action is always "applicationStop". The first request launches at once and sets
	 * actionInProgress, and later ones wait in pendingIntents.
	 */
	public static synchronized void enqueueAction2(Context context,
			String sPackageName, String actionId) {
		Intent intent = new Intent(context,
				StopAppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("pkg", sPackageName);
		intent.putExtra("action_id", actionId);
		intent.setAction("applicationStop");
		
		if (actionInProgress) {
			logger.info("enqueueAction() Enqueue action for " + sPackageName);
			pendingIntents.add(intent);
		} else {
			logger.info("enqueueAction() Perform action for " + sPackageName);
			actionInProgress = true;
			context.startActivity(intent);
		}
		
	}

	public static synchronized void finishAndDequeueNext(Activity activity) {
		activity.finish();
		// actionInProgress is cleared only once the queue is empty, so a queued prompt inherits
		// the busy state.
		if (pendingIntents.size() > 0) {
			activity.startActivity(pendingIntents.remove(0));
		} else {
			actionInProgress = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stop_app_dialog);
		
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

		Intent launchIntent = getIntent(); 
		String packageName = launchIntent.getStringExtra("pkg");
		// A null package skips the lookup, leaving targetApp null, which takes the failure branch
		// below.
		if (packageName != null) {
			targetApp = deviceStatus.getAppInfo(packageName);
		}
		actionId = launchIntent.getStringExtra("action_id");
		
		if (targetApp == null) {
			AppUsageUtils.reportResult(this,packageName,null,null,actionId,"failed"); // report the action as failed when the target app is unknown
			finishAndDequeueNext(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Buttons are rebound on every resume. setOnClickListener replaces the earlier listeners
		// rather than adding to them.
		setupButtons();
	}

	
	private void setupButtons() {

		okButton = findViewById(R.id.stop_ok_button);
		cancelButton = findViewById(R.id.stop_cancel_button);
		packageTextView = findViewById(R.id.package_text_view);
		packageTextView.setText(Html.fromHtml(this.getString(R.string.stop_text,TextUtils.htmlEncode(targetApp.appName))));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// OK only reports success with the app's package, name and hash.
				AppUsageUtils.reportStopSucceeded(StopAppActivity.this,targetApp.packageName,targetApp.appName,targetApp.hash,actionId);
				finishAndDequeueNext(StopAppActivity.this);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logger.debug("close stop application from cancel button");
				AppUsageUtils.reportResult(StopAppActivity.this,targetApp.packageName,targetApp.appName,targetApp.hash,actionId,"canceled");
				finishAndDequeueNext(StopAppActivity.this);
				
			}
		});
	}

	
	protected AppManager createDeviceStatus() {
		return AppManager.getInstance();
	}

}
