package com.renratro.android.verizon.vmsp.application;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.activity.HelpActivity;
import com.renratro.android.common.activity.HelpDetailsActivity;
import com.renratro.android.common.application.BaseApplication;
import com.renratro.android.common.receiver.BaseIdleModeDozeReceiver;
import com.renratro.android.common.ui.v1.activity.ApplicationFlowActivity;
import com.renratro.android.common.ui.v1.activity.ChoosePinActivity;
import com.renratro.android.common.ui.v1.activity.ProvisionErrorActivity;
import com.renratro.android.common.ui.v1.activity.TermsConditionsActivity;
import com.renratro.android.common.ui.v1.activity.WelcomeActivity;
import com.renratro.android.common.service.GCMIntentService;
import com.renratro.android.mts.activity.SettingSnapshotDialog;
import com.renratro.android.servicecommon.ama.reporting.ReportingService;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.receiver.IdleModeDozeReceiver;
import com.zenrivio.api.McAfee;

/**
 * The legacy program's Application: BaseApplication's start, with the program's own classes
 * registered under the beans that its screens and services look up.
 */
public class VmspApplication extends BaseApplication
{
    private final IdleModeDozeReceiver idleModeDozeReceiver = new IdleModeDozeReceiver();

    /** Also starts the scan SDK that the scan and update services wait for. */
    @Override
    public void onCreate()
    {
        super.onCreate();
        McAfee.initialize(this, null);
        // Loads the survey definitions
        sendBroadcast(new android.content.Intent(this,
                com.renratro.android.verizon.vmsp.apprating.SurveyAssetLoadingReceiver.class));
    }

    @Override
    protected void registerServices(ServiceLocator serviceLocator)
    {
        serviceLocator.register(AppSettings.class, VerizonAppPrefs.class);
        serviceLocator.register(GCMIntentService.class, GCMIntentService.class);
        serviceLocator.register(SettingSnapshotDialog.class, SettingSnapshotDialog.class);
        serviceLocator.register(HelpActivity.class, HelpActivity.class);
        serviceLocator.register(HelpDetailsActivity.class, HelpDetailsActivity.class);
        serviceLocator.register(ReportingService.class, new ReportingService());
        serviceLocator.register(com.renratro.android.common.receiver.DeviceManagerSettingsReceiver.class,
                com.renratro.android.verizon.vmsp.receiver.DeviceManagerSettingsReceiver.class);
        serviceLocator.register(WelcomeActivity.class, WelcomeActivity.class);
        serviceLocator.register(ChoosePinActivity.class, ChoosePinActivity.class);
        serviceLocator.register(ApplicationFlowActivity.class, ApplicationFlowActivity.class);
        serviceLocator.register(TermsConditionsActivity.class, TermsConditionsActivity.class);
        serviceLocator.register(ProvisionErrorActivity.class, ProvisionErrorActivity.class);
        // Action bar screens
        serviceLocator.register(com.renratro.android.verizon.vmsp.activity.AboutActivity.class,
                com.renratro.android.verizon.vmsp.activity.AboutActivity.class);
        // Server action acknowledgements
        serviceLocator.register(com.renratro.android.servicecommon.ack.AckSender.class,
                new com.renratro.android.servicecommon.ack.AckSender());
        serviceLocator.register(com.renratro.android.common.service.beans.ServerActionBean.class,
                com.renratro.android.verizon.vmsp.service.MessageProcessorService.class);
        // Alarm
        serviceLocator.register(com.renratro.android.alarm.activity.AlarmFinishedActivity.class,
                com.renratro.android.verizon.vmsp.activity.VerizonAlarmFinishedActivity.class);
        // Lock
        serviceLocator.register(com.renratro.android.lock.activity.LockScreenActivity.class,
                com.renratro.android.verizon.vmsp.activity.PhoneLockedActivity.class);
        serviceLocator.register(com.renratro.android.lock.activity.LockSecureScreenActivity.class,
                com.renratro.android.verizon.vmsp.activity.VerizonLockSecureScreenActivity.class);
        serviceLocator.register(com.renratro.android.lock.activity.LockFinishedActivity.class,
                com.renratro.android.verizon.vmsp.activity.VerizonLockFinishedActivity.class);
        // Locate
        serviceLocator.register(com.renratro.android.locate.service.LocationService.class,
                com.renratro.android.locate.service.LocationService.class);
        serviceLocator.register(com.renratro.android.common.service.beans.AckServiceBean.class,
                com.renratro.android.common.service.SmsAckService.class);
        // Home
        serviceLocator.register(com.renratro.android.common.activity.beans.HomeActivity.class,
                com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity.class);
        // Network available: cached security events
        serviceLocator.register(com.renratro.android.common.receiver.NetworkAvailableReceiver.class,
                com.renratro.android.verizon.vmsp.receiver.NetworkAvailableReceiver.class);
        // Property exchange
        serviceLocator.register(com.renratro.android.common.service.BasePropertyExchangeSyncService.class,
                com.renratro.android.verizon.vmsp.service.PropertyExchangeSyncService.class);
        // Auto-provisioning
        serviceLocator.register(com.renratro.android.servicecommon.ama.service.PssRegistrationModule.class,
                new com.renratro.android.servicecommon.ama.service.PssRegistrationModule());
        // Health scan: the program's scan service
        serviceLocator.register(com.renratro.android.mts.service.HealthScanService.class,
                com.renratro.android.verizon.vmsp.task.VerizonHealthScanService.class);
        serviceLocator.register(com.renratro.android.mts.service.AppStorageUsageAnalyzerService.class,
                com.renratro.android.mts.service.AppStorageUsageAnalyzerService.class);
        // Retry queue of security events
        serviceLocator.register(com.renratro.android.common.service.beans.PersistentEventQueueMonitorServiceBean.class,
                com.renratro.android.security.event.PersistentEventQueueMonitorService.class);
        // The support data service's pushes
        serviceLocator.register(com.renratro.android.common.service.beans.PssGcmService.class,
                com.renratro.android.pss.service.PssService.class);
        serviceLocator.register(com.renratro.android.common.service.beans.ReportRequestService.class,
                com.renratro.android.pss.service.PssService.class);
        serviceLocator.register(com.renratro.android.common.activity.notification.NotificationActivityBean.class,
                com.renratro.android.verizon.vmsp.activity.NotificationWebViewActivity.class);
        // The launcher, which "serves as the home activity" (its own words), wraps a notification's screen
        // opened while no launcher activity lives.
        serviceLocator.register(com.renratro.android.common.service.beans.LauncherBean.class,
                com.renratro.android.verizon.vmsp.activity.MainActivity.class);
        serviceLocator.register(com.renratro.android.common.service.beans.HomeActivityBean.class,
                com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity.class);
        // The alarm receiver: scheduled scans, update, prompts
        serviceLocator.register(com.renratro.android.common.receiver.BaseAlarmReceiver.class,
                com.renratro.android.verizon.vmsp.receiver.AlarmReceiver.class);
        // The survey screen and its thank-you
        serviceLocator.register(com.renratro.android.common.activity.SurveyActivity.class,
                com.renratro.android.verizon.vmsp.apprating.VerizonSurveyActivity.class);
        serviceLocator.register(com.renratro.android.common.activity.ThankYouActivity.class,
                com.renratro.android.common.activity.ThankYouActivity.class);
        // The app catalog service and the privacy categories' apps list
        serviceLocator.register(com.renratro.android.common.service.beans.AppEventListener.class,
                com.renratro.android.app_assist.service.AppEventService.class);
        serviceLocator.register(com.renratro.android.app_assist.activity.PrivacyAppsListActivity.class,
                com.renratro.android.app_assist.activity.PrivacyAppsListActivity.class);
        // The backup service, its acks' device id and results, the main menu it returns to
        serviceLocator.register(com.renratro.android.common.service.beans.BackupSyncService.class,
                com.renratro.android.sync.service.SyncBackupService.class);
        serviceLocator.register(com.renratro.android.common.service.beans.SyncService.class,
                com.renratro.android.sync.service.SyncBackupService.class);
        serviceLocator.register(com.renratro.android.servicecommon.ama.reporting.AmaReporting.class,
                new com.renratro.android.servicecommon.ama.reporting.AmaReporting(this));
        serviceLocator.register(com.renratro.android.sync.models.SyncResults.class,
                new com.renratro.android.sync.models.SyncResults());
        serviceLocator.register(com.renratro.android.common.activity.interfaces.IMainMenuActivity.class,
                com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity.class);
    }

    @Override
    public BaseIdleModeDozeReceiver getIdleModeDozeReceiver()
    {
        return idleModeDozeReceiver;
    }
}
