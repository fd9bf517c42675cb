/*
 * Launches GuideDialog for a threat and reads its inputs back on the receiving side, passing the
 * threat and the chosen GuideDialogContentSet as intent extras. showGuideDialog routes by content
 * type. For SMS and MMS threats with any variant other than NO_PERMISSION, it first opens the
 * default SMS app and starts the guide two seconds later from a background thread.
 * startGuideActivity writes the extras under the same keys that getContentSet and
 * getThreatHolderFromIntent read.
 */
package com.zenrivio.vsmandroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.RuntimeRepository;

/**
 * A holder class containing auxiliary methods for launching Guide Dialog due to receiving threat
 */
public class HandleReadOnlyThreatUtils {

	/**
	 * Selects the dialog's texts and actions; it travels as a Serializable extra, which every enum
	 * supports.
	 */
	public enum GuideDialogContentSet {
		NO_PERMISSION,
		MSG_MANUAL_REMOVE,
		FILE_TRUSTED,
		FILE_RESTORE_FROM_TRUSTED_ITEMS,
		APP_RESTORE_FROM_QUARANTINED_ITEMS,
		FAQ
	}
	
	public static void showGuideDialog(Context context, Threat threat,
			GuideDialogContentSet contentSet) {
		
		// Nothing is launched for a null context, threat or content type, or for a content type
		// other than app, SMS, MMS or file.
		if((context == null) || (threat == null) || (threat.getContentType() == null)) {
			return;
		}
		
		if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
			startGuideActivity(context, threat, contentSet);
		} else if (ContentType.SMS.getTypeString().equals(threat.getContentType()) 
				|| ContentType.MMS.getTypeString().equals(threat.getContentType())) {
			
			if (contentSet == GuideDialogContentSet.NO_PERMISSION) {
				startGuideActivity(context, threat, contentSet);
			} else {
				launchSmsAppThenGuide(context, threat, contentSet);
			}
		} else if (ContentType.FILE.getTypeString().equals(threat.getContentType())) {
			startGuideActivity(context, threat, contentSet);
		} 
		
	}

	/**
	 * The SMS package comes from the secure setting sms_default_application; if no launch intent
	 * is found the app is skipped, but the guide is still scheduled.
	 */
	public static void launchSmsAppThenGuide(final Context context,
			final Threat threat, final GuideDialogContentSet contentSet) {

		try {
			String packageName = Settings.Secure.getString(
					context.getContentResolver(), "sms_default_application");
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				context.startActivity(intent);
			}
		} catch (ActivityNotFoundException ex) {
			Logger.debug("HandleReadOnlyThreatUtils", "activity not found!", ex);
		}

		// The delay runs on BackgroundExecutor so the caller's thread is not blocked; an interrupt
		// skips the guide entirely.
		BackgroundExecutor.execute(new Runnable() {

			public void run() {
				try {
					// Wait 2 seconds first
					// to avoid the popped SMS app on top of GuideDialog;
					Thread.sleep(2000);
					startGuideActivity(context, threat, contentSet);
				} catch (InterruptedException e) {
					Logger.debug("HandleReadOnlyThreatUtils",
							"pop up guide dialog failed!", e);
				}
			}
		});
	}

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, such as the background
     * runnable above.
     */
    private static void startGuideActivity(Context context, Threat threat,
            GuideDialogContentSet contentSet) {
        try { 
            final ThreatHolder holder = new ThreatHolder(threat);
            RuntimeRepository.Stub holderStub = holder.toStub();
            Intent intent = IntentFactory.create(context, "mcafee.intent.action.handle_threat_read_only_guide");
            intent.setClass(context, GuideDialog.class);
            intent.putExtra("guide_dialog_content_set", contentSet);
            // The holder travels as a RuntimeRepository stub cast to Parcelable;
            // getThreatHolderFromIntent turns it back with ThreatHolder.fromStub.
            intent.putExtra("guide_holder_readonly_threat", (Parcelable) holderStub);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.debug("HandleReadOnlyThreatUtils", "Activity Not Found!");
        }
    }
	
	/**
	 * Returns null when the extra is absent.
	 */
	public static GuideDialogContentSet getContentSet(Intent intent) {
		return (GuideDialogContentSet) intent.getSerializableExtra("guide_dialog_content_set");
	}
	
	public static ThreatHolder getThreatHolderFromIntent(Intent intent) {
		RuntimeRepository.Stub stub = (RuntimeRepository.Stub) intent
				.getParcelableExtra("guide_holder_readonly_threat");
		return stub == null ? null : ThreatHolder.fromStub(stub);
	}
}
