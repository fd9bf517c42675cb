/*
 * Verizon-specific property exchange sync service that supplies the key list for sync, fills in
 * the lock-status and handshake-token values, and reacts to the sync results. updateSyncSettings
 * creates a StatusReporter, sets CURRENT_LOCKSTATUS from the device state and passes the GCM
 * availability check to the base class. applySyncSettings later uses that same reporter to send
 * fresh status reports, so it reports only after updateSyncSettings has run. startAckService and
 * showError add lock activation and error handling around the base behaviour, and
 * calculateSyncDate takes the next sync time from stored preferences instead of from the schedule
 * arguments.
 */
package com.renratro.android.verizon.vmsp.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.lock.control.LockActivator;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.enums.AutoSyncTimeOfDay;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.FlagUtil;
import com.renratro.android.verizon.vmsp.activity.VerizonNativeLockMessageActivity;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.common.StatusNotifier;
import com.renratro.android.verizon.vmsp.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.verizon.vmsp.report.StatusReporter;

import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PropertyExchangeSyncService extends BasePropertyExchangeSyncService
{
    private static final Logger log4 = LoggerFactory.getLogger(PropertyExchangeSyncService.class);

    /**
     * Property keys returned by getSyncKeys for exchange; updateSyncSettings and
     * updateGcmHandshake write CURRENT_LOCKSTATUS and HandshakeToken into settings under these
     * names.
     */
    public static final String[] keys = {
    		"INSTALLED_USER",
    		"CURRENT_LOCKSTATUS",
    		"DATA_WIPED",
    		"checkeligibility",
    		"security_scan_frequency",
    		"security_scan_dayofweek",
    		"security_autoupdate_frequency",
    		"security_autoupdate_dayofweek",
    		"security_scan_realtime_sdcard",
    		"security_scan_realtime_message",
    		"security_scan_realtime_app",
    		"security_scan_realtime_compressed",
    		"security_last_protection_update_time",
    		"security_last_protection_update_version",
    		"privacy_realtime",
    		"security_safe_browser",
    		"security_scan_nextscan",
    		"ANDROID_DEVICE_ADMIN",
    		"HandshakeToken"
    };

    /**
     * Stays null until updateSyncSettings runs; applySyncSettings checks for null and skips
     * reporting in that case.
     */
    StatusReporter statusReporter = null;

    @Override
    protected String[] getSyncKeys()
    {
        return keys;
    }

    /**
     * Left empty, so sync-state notifications from the base class have no effect here.
     */
    @Override
    protected void onSyncStateChanged(boolean active)
    {
    }

    /**
     * @return  true -- if LockActivation is enabled
     *          false -- if LockActivation is disabled
     */
    @Override
    protected boolean isLockCheckEnabled() {
    	// Fixed at true, so updateSyncSettings never reaches its "1" lock-status branch in this
    	// class.
    	return true;
    }

    @Override
    protected void setAutoSyncActive(boolean active)
    {
    }

    @Override
    public void showError(String title)
    {
        // Records the error, then cancels scheduled alarms and notifications through
        // refreshSyncState before the status notification is updated.
        ActionCounter.notifyError(getApplicationContext(), null, title);
        refreshSyncState();
        StatusNotifier.update(getApplicationContext());
    }

    @Override
    public void updateGcmHandshake() {
    	String sGmcRegistrationId = null;

    	if (shouldSendHandshake()) {
            try {
            	// A failure here is only logged and leaves the id null, which sends control to the
            	// branch that keeps the existing token.
            	sGmcRegistrationId = AppUpdateChecker.getRegistrationId(getApplicationContext());
            }catch(Exception e){
            	log4.error("Failed to get GCMRegistrationId ",e);
            }

    		if (AppSettings.getInstance(getApplicationContext()).getGcmSenderId() != null) {
    			// A token is sent only when an id was obtained and the registration status is "0";
    			// otherwise the stored token is written back unchanged.
    			if ((sGmcRegistrationId != null) && "0".equals(AppFilterUtils.getRegistrationStatus(getApplicationContext()))){
    				settings.setString("HandshakeToken", sGmcRegistrationId);
    				applyPssReports();
    				if(log4.isDebugEnabled())
    					log4.debug("PropertyExchangeSync : regId is there : send GCM feature version & gcm handshake token to server : "+settings.getFeatureVersion());
    			}else {

    				settings.setString("HandshakeToken", settings.getHandshakeToken());
    				applyPssReports();
    				// Example: feature version 4097 has flag 4096, so it becomes 1; a version of
    				// -1 or one without that flag is left as it is.
    				if(clearPreferenceCache())
    					settings.setFeatureVersion(settings.getFeatureVersion() - 4096 );
    				if(log4.isDebugEnabled())
    					log4.debug("PropertyExchangeSync : regId is not there : so subtract & send NON-GCM feature version & don't send any gcm handshake token to server: "+settings.getFeatureVersion());
    			}
    		}else{
    			// With no sender id, the token and feature version are adjusted as in the branch
    			// above, but applyPssReports is not called.
    			settings.setString("HandshakeToken", settings.getHandshakeToken());
    			if(clearPreferenceCache())
    				settings.setFeatureVersion(settings.getFeatureVersion() - 4096 );
    			if(log4.isDebugEnabled())
    				log4.debug("PropertyExchangeSync : SenderID itself is not there: Does not support GCM : so send whtever you have & don't send any gcm handshake token to server : "+settings.getFeatureVersion());
    		}
    	}
    }

    /**
     * @return true when the feature version is known and has the GCM bit set
     */
    private boolean clearPreferenceCache(){
    	int featureFlags =settings.getFeatureVersion();
    	// The -1 check keeps an unknown feature version from ever being decremented by
    	// updateGcmHandshake.
    	if((featureFlags != -1) && (FlagUtil.hasFlag(featureFlags, 4096)))
    		return true;
    	else
    		return false;
    }

    @Override
    protected void refreshSyncState() {
    	// Cancels the scan and update alarms and two fixed notification ids; showError relies on
    	// this to clear pending scheduled work.
    	AlarmCanceller.cancel(getApplicationContext(), "com.renratro.android.alarm.scheduled.scan");
    	AlarmCanceller.cancel(getApplicationContext(), "com.renratro.android.alarm.scheduled.update");
    	NotificationUtil.cancelNotification(getApplicationContext(), -269488145);
    	NotificationUtil.cancelNotification(getApplicationContext(), -1162163510);
    }

    @Override
    protected void startAckService() {
        boolean sent = false;

        // Lock activation is tried only on SDK 8 and later and only while a lock is pending; in
        // any other case the base acknowledgement runs.
        if (Build.VERSION.SDK_INT >= 8) {
            if (ActionCounter.isLockPending(settings.getDeviceState())) {
                AppSettings appSettings = AppSettings.getInstance(getApplicationContext());

                // The admin receiver class is looked up through ServiceLocator and handed to
                // LockActivator for activation.
                Class<?> admin = ServiceLocator.getInstance().getImplementation(DeviceManagerSettingsReceiver.class, null);
                if (LockActivator.activate(getApplicationContext(), admin, appSettings, true)) {
                    Intent intent = new Intent(getApplicationContext(), VerizonNativeLockMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    sent = true;
                }
            }
        }

        // The base acknowledgement is skipped only when activation succeeded and the lock message
        // activity was started.
        if (!sent) {
            super.startAckService();
        }
    }

	@Override
	protected Date calculateSyncDate(AutoSyncFrequency frequency, AutoSyncDayOfWeek dayOfWeek,
									 AutoSyncTimeOfDay timeOfDay) {
        // The frequency, day and time arguments are ignored; a stored value of -1 means no next
        // sync and gives null.
        long lDate = ((VerizonAppPrefs)AppSettings.getInstance(getApplicationContext())).getNextSyncTime();
        return (-1 == lDate) ? null : new Date(lDate);
	}

    @Override
    public void updateSyncSettings(boolean gcmOverride) {

    	Context context = getApplicationContext();
    	// The value passed in by the caller is replaced by the device's own GCM availability
    	// before it reaches the base class.
    	gcmOverride = DeviceUtil.isGcmAvailable(context);

    	//Initialize the status reporter
		statusReporter = new StatusReporter(context);
		statusReporter.initialize();

        DeviceInfo deviceInfo = DeviceInfo.get(context);
        // Lock status is written only when the recovery feature is enabled, and lost mode is
        // checked first: remote lock active in lost mode gives "4", locked gives "3", pending
        // gives "3" if the lock screen is showing and "2" if not, and any other state gives "0".
        if (new FeatureChecker(context).isFeatureEnabled("recovery")) {
            int currentState = settings.getDeviceState();

            if (deviceInfo.isRemoteLockActive() && ActionCounter.isLostMode(currentState)) {
                settings.setString("CURRENT_LOCKSTATUS", "4");

            } else if (ActionCounter.isLocked(currentState)) {
                if (isLockCheckEnabled()){
                	settings.setString("CURRENT_LOCKSTATUS", "3");
                } else { // lock activation check not enabled.
                	settings.setString("CURRENT_LOCKSTATUS", "1");
                }
            } else if (ActionCounter.isLockPending(currentState)) {
                if (deviceInfo.isLockScreenShown()) {
                	settings.setString("CURRENT_LOCKSTATUS", "3");
                } else {
                	settings.setString("CURRENT_LOCKSTATUS", "2");
                }
            } else {
            	settings.setString("CURRENT_LOCKSTATUS", "0");
            }
        }

    	// Called after CURRENT_LOCKSTATUS is set, so the base sync uses the updated value.
    	super.updateSyncSettings(gcmOverride);

    }


	@Override
	public void applyLocalSettings() {

	}

	@Override
	public void applySyncSettings() {

		// The base settings are applied first, so the subscription type read below reflects the
		// latest sync.
		super.applySyncSettings();

        VerizonAppPrefs appSettings = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());
		if (appSettings.getSubscriptionType().equals("basic"))
		{
			// The basic plan sets the next scan value to 72 and, on SDK 8 and later, cancels one
			// of the notifications that refreshSyncState also cancels.
			appSettings.setNextScanValue(72L);
			if (Build.VERSION.SDK_INT>=8){
				NotificationUtil.cancelNotification(getApplicationContext(), -269488145);
			}
		} else if (appSettings.getSubscriptionType().equals("premium"))
		{
			// The premium plan sets the next scan value to 26 and, on SDK 8 and later, enables the
			// device admin settings receiver component; any other subscription type changes
			// neither.
			appSettings.setNextScanValue(26L);
			if (Build.VERSION.SDK_INT>=8){
				ActionCounter.enableComponent(getApplicationContext(), DeviceManagerSettingsReceiver.class.getName());
			}
		}

		/* Send fresh status reports */
		if (null != statusReporter) {
			// Status is reported before details, and nothing is sent if updateSyncSettings has not
			// created the reporter yet.
			statusReporter.reportStatus();
			statusReporter.reportDetails();
		}
	}
}
