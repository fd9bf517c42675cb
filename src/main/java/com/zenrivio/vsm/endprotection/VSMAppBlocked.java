/*
 * Shows the screen for an app that has been blocked and lets the user remove, allow or cancel it.
 * launch stores the package in a static field and starts the activity in a new task. onCreate
 * registers the activity with EndProtectionManager and as a listener of the threat SDK, and
 * onDestroy undoes both. The screen closes itself once the app's threat is gone: on resume if the
 * threat can't be found, when the SDK reports it removed, or when a delete succeeds. The remove
 * button is hidden while the package is quarantined.
 */
package com.zenrivio.vsm.endprotection;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.endprotection.AbsAppBlocked;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.core.utils.PackageInfoHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;

import java.util.List;

/**
 * VSMAppBlocked is used to indicate a blocked app by VSM
 */
public class VSMAppBlocked extends AbsAppBlocked implements View.OnClickListener,
		ActionBarListener, ActivityPlugin, ThreatManager.ThreatEventListener {
	/**
	 * Set by launch before the intent is sent. Because it is static, it holds the package from the
	 * most recent launch call and is shared by every instance. The quarantine checks and
	 * onThreatRemoved use it, while the icon, name, version, allow and resume checks use the
	 * inherited packageName.
	 */
	private static String pkgName;
	/**
	 * Kept so that onDestroy unregisters from the same manager onCreate registered with. It is
	 * null when the SDK isn't available, and then no listener is added or removed.
	 */
	private ThreatManager threatMgr;
	private Button removeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ConfigStore.getInstance(getApplication()).isManaged()) {
			// Hide the settings link while settings are locked
			TextView h = findViewById(R.id.settings_link);
			// INVISIBLE rather than GONE, so the link still takes its space in the layout.
			h.setVisibility(View.INVISIBLE);
		}

		EndProtectionManager epm = EndProtectionManager.getInstance(this);
		// Cleared again in onDestroy, so the manager never keeps a destroyed activity.
		epm.setActivity(this);

		threatMgr = (ThreatManager) SdkManager.getInstance(this).getSdk("sdk:ThreatMgr");

		if (threatMgr != null) {
			threatMgr.addListener(this);
		}
		
		reportScreenWhoa(this.getApplicationContext());
		
		// Quarantined apps get no remove button. onNewIntent repeats this check for a reused
		// instance.
		boolean isQuarantine = QuarantineManager.isQuarantined(getApplicationContext(), pkgName);
		removeButton = findViewById(R.id.btn_remove);
		if (isQuarantine) {
			removeButton.setVisibility(View.GONE);
		} else {
			removeButton.setVisibility(View.VISIBLE);
		}

		ImageView iv = findViewById(R.id.title_icon);
		Drawable icon = ThreatUtils.getAppIcon(getApplicationContext(), packageName);
		if (icon != null) {
			iv.setImageDrawable(icon);
		}
		
		String appName = PackageInfoHelper.getAppName(getApplicationContext(), packageName);
		TextView tv = findViewById(R.id.title_name);
		tv.setText(appName);
		
		final String desc = PackageInfoHelper.getAppVersion(getApplicationContext(), packageName);
		TextView t = findViewById(R.id.title_desc);
		// A null version hides the description line. Otherwise it reads as the localized version
		// label, then "-", then the version.
		if(desc == null){
			t.setVisibility(View.GONE);
		}else{
			t.setText(getString(R.string.vsm_version) + "-" + desc);
		}
	}

	@Override
	public void onDestroy() {
		EndProtectionManager.getInstance(this).setActivity(null);

		if (threatMgr != null) {
			threatMgr.removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		ThreatManager threatMgr = (ThreatManager) SdkManager.getInstance(this).getSdk(
				"sdk:ThreatMgr");
		if (threatMgr != null) {
			String threatid = Threat.buildId(ContentType.APP.getTypeString(), packageName);
			Threat t = threatMgr.getThreat(threatid);
			// The threat was resolved while the screen was in the background, so there is nothing
			// left to act on. If the SDK is unavailable, the screen stays open.
			if (t == null) {
				finish();
			}
		}
	}

	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (Logger.isLoggable("VSMAppBlocked", Log.DEBUG)) {
			Logger.debug("VSMAppBlocked", ".onCustomActivityResult " + requestCode + " "
					+ resultCode);
		}
		// Every result is handed to ActivityResultBroker; nothing is handled here.
		ActivityResultBroker.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Launches AppBlocked screen
	 * @param ctx Context
	 * @param pkgName Package Name of the app
	 */
	public static void launch(Context ctx, String pkgName) {
		// Written before startActivity, so onCreate and onNewIntent already see the new package.
		VSMAppBlocked.pkgName = pkgName;

		Intent it = IntentFactory.createForAction(ctx, "mcafee.intent.action.vsm.VSMAppBlocked");
		it.putExtra("com.zenrivio.endprotection.AbsAppBlocked.pkg", pkgName);
		// Required because ctx may be a non-activity context.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	@Override
	protected void onSettings() {
		startActivity(IntentFactory.createForAction(this,
				"mcafee.intent.action.settings.vsm"));
	}

	@Override
	protected void onAllow() {
		EndProtectionManager.getInstance(this).allowApp(packageName);
	}

	@Override
	protected void onReportScreen() {
	}

	@Override
	protected void onCancel() {
		EndProtectionManager.getInstance(this).cancelBlocking();
	}

	@Override
	protected void onRemove(final String pkg) {
		final String threatId = Threat
				.buildId(ContentType.APP.getTypeString(), pkg);
		final ThreatManager threatMgr = (ThreatManager) SdkManager.getInstance(this).getSdk(
				"sdk:ThreatMgr");
		if (threatMgr != null) {
			// The report runs before the delete is requested, while the threat can still be looked
			// up. reportRemoveOne sends nothing for a null threat.
			reportRemoveOne(getApplicationContext(), threatMgr.getThreat(threatId));
			threatMgr.performAction("delete", threatId, this, new ThreatManager.ActionCallback() {
						@Override
						public void onActionFinished(String threatid, final boolean succ) {
							// Finishing the activity and showing the toast are UI work, so they
							// are posted to the main thread whatever thread reports the result.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (succ) {
										finish();
									} else {
										Threat threat = threatMgr.getThreat(threatId);
										// On failure the threat may already be missing. An empty
										// name then goes into the message.
										String appName = threat == null ? "" : threat.getObjectName();
										MessageToast.makeText(
												VSMAppBlocked.this,
												getResources().getString(R.string.vsm_str_fail_to_remove_threat,appName),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
		}
	}

	@Override
	public void onThreatAdded(Threat threat) {
	}

	@Override
	public void onThreatChanged(Threat oldThreat, Threat newThreat) {
	}

	@Override
	public void onThreatRemoved(Threat threat) {
		if(threat == null) return;
		// The removed threat's object id is compared against the static package from launch;
		// threats for any other package are ignored.
		if (pkgName != null && pkgName.equals(threat.getObjectId())) {
			finish();
		}
	}
	
	private void reportScreenWhoa(Context context){
		String screenName = "Security Scan - Whoa";
		String category = "Security";
		ReportFactory.reportScreen(context, screenName, category, null, null, null);
		Logger.debug("REPORT","reportScreenWhoa");
	}

	private void reportRemoveOne(Context context, Threat threat) {
		ReportSession rs = new ReportSessionImpl(context);
		// Nothing is built when reporting is disabled or there is no threat.
		if (!rs.isEnabled()) {
			return;
		}
		
		if (threat == null) {
			return;
		}
		
		String label = null;
		Report report = ReportFactory.createReport("event");
		report.putField("event", "security_scan_remove_one");
		report.putField("category", "Security Scan");
		report.putField("action", "Remove One");
		report.putField("feature", "Security");
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", "true");
		
		// Only app threats get package details and the "Application" label. Other content types
		// send the event without them.
		if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
			String pkg = threat.getObjectId();
			String appName = PackageInfoHelper.getAppName(context, pkg);
			String appVersion = PackageInfoHelper.getAppVersion(context, pkg);
			report.putField("Product_ThirdPartyApp_AppName", appName);
			report.putField("Product_ThirdPartyApp_AppVersion", appVersion);
			report.putField("Product_ThirdPartyApp_AppPackage", pkg);
			label = "Application";
		}
		
		if (label != null) {
			report.putField("label", label);
		}

		report.putField("Product_Detection_MalwareName", threat.getMalwareName());
		report.putField("Product_Detection_MalwareType", threat.getType().toString());
		
		rs.send(report);
		Logger.debug("REPORT","VSMAppBlocked reportEventRemoveOne");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The instance is being reused for a new launch, so button visibility is recomputed from
		// the package that launch just stored.
		boolean isQuarantine = QuarantineManager.isQuarantined(getApplicationContext(), pkgName);
		if(isQuarantine) {
			removeButton.setVisibility(View.GONE);
		} else {
			removeButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean showBackButton() {
		return true;
	}
	@Override
	public List<String> getContentTypes() {
		return null;
	}
}
