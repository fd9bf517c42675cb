package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.IntentFactory;

import java.util.Hashtable;

/**
 * Each constant carries the action or key string used on the wire. Code compares and looks up by
 * that string, so editing a string value changes behaviour in every place it is sent or received,
 * while renaming a constant does not.
 */
public enum QuaveVexIntents {
    HANDLE_NEW_REQ("com.ixsarix.handle_new_req"),
    /**
     * Constants named with EXTRA hold extra keys, not actions. They share this enum and the
     * action-string map, so a key must not equal any action string here.
     */
    HANDLE_NEW_REQ_EXTRA_NUM("com.ixsarix.handle_new_req_num"),
    
    SEND_CMDS_TO_SERVER("com.ixsarix.send_cmds_to_server"),
    SEND_FILES_EXTRA("com.ixsarix.send_files"),	// Extra associated with a filename.
    SERVER_RESP_EXTRA("com.ixsarix.server_resp"),
    NETWORK_ERROR("com.ixsarix.network_error"),

    EMPTY("com.ixsarix.empty"),
    ACTIVATION_SMS_RECEIVED("com.ixsarix.activation_sms_received"),
    ACTIVATION_SMS_NUM_EXTRA("com.ixsarix.activation_sms_num_extra"),	// Extra associated with the phone number from where activation SMS is received
    SHOW_QUICKTOUR("com.ixsarix.show_quicktour"),
    SHOW_WELCOME_PIN_EXTRA("com.ixsarix.show_welcome_pin_extra"),
    SHOW_TUTORIAL("mcafee.intent.action.tutorial"),
    
    SHOW_WELCOME("com.ixsarix.show_welcome"),
    SHOW_MLS_QUICKTOUR("com.ixsarix.show_mls_quicktour"),
    SHOW_WHATS_NEW("com.ixsarix.show_whats_new_features"),
    
    SHOW_MAIN_MENU("mcafee.intent.action.main"),
    SHOW_CREATE_PIN("mcafee.intent.action.createpin.main"),
    
    SHOW_MAIN_MENU_ASK_PIN("com.ixsarix.show_main_menu_ask_pin"),	// Show the main menu in ask pin mode.
    SHOW_MANAGE_DATA_MENU("com.ixsarix.show_manage_data_menu"),	// Show manage menu main menu.
    SHOW_BACKUP_MENU("com.ixsarix.show_backup_menu"),	// Show backup.
    SHOW_UPLOAD_MEDIA_MENU("com.ixsarix.show_upload_media_menu"),	// Show media upload screen 
    SHOW_RESTORE_MENU("com.ixsarix.show_restore_menu"),	// Show restore menu.
    
    SHOW_MENU_SAVE_INSTANCE("com.ixsarix.show_menu_save_instance"),
    
    SHOW_STARTUP_ACTIVITY("com.ixsarix.show_startup_activity"),	// used for startup activity
    SHOW_SPLASH("mcafee.intent.action.launcher"),
    
    SHOW_ACTIVATION_STATE_ACTIVITY("com.ixsarix.show_activation_state_activity"),
    
    
    SHOW_PAYMENT_ACTIVITY("com.ixsarix.show_payment_activity"),
    SHOW_PAYMENT_ACTIVITY_FLEX("com.ixsarix.show_payment_activity_flex"),
    LICENSE_INFO_PAGE("com.ixsarix.license_info"),
    SHOW_PAYMENT_ACTIVITY_BUY("com.ixsarix.show_payment_activity_buy"),
    
    SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA("com.ixsarix.show_payment_activity_type_extra"),    
    SHOW_LIMITED_FEATURES("com.ixsarix.show_limited_features"),
    
    SHOW_ENTER_SUBKEY_ACTIVITY("com.ixsarix.show_enter_subkey_activity"),
    
    SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA("com.ixsarix.show_enter_subkey_activity_pin_extra"),
    SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA("com.ixsarix.show_enter_subkey_activity_from_act_extra"),
    
    SHOW_MISSING_DEVICE_ACTIVITY("com.ixsarix.action.missing.device.main"),
    SHOW_SECURITY_QUESTION_ACTIVITY("com.ixsarix.show_security_question"),
    SHOW_PURCHASE_ACTIVITY("com.ixsarix.purchase_activity"),
    SHOW_AMAZON_PURCHASE_ACTIVITY("com.ixsarix.amazon_purchase_activity"),
    RESEND_BS_COMMAND("com.ixsarix.resend_bs_command"),
    
    SHOW_WEBCHECKOUT_ACTIVITY("com.ixsarix.web_check_activity"),
    SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY("com.ixsarix.available_subscriptions_activity"),
	SHOW_UPSELL_PANEL("com.ixsarix.showUpsellPanel"),
    
	PURCHASE_REDIRECT_ACTIVITY("com.ixsarix.purchase_redirect_activity"),	// Purchase redirect activity.
    
    SHOW_LOOPBACK_ACTIVITY("com.ixsarix.LoopbackMsgActivity"),
    SHOW_EBIZ_PAYMENT("com.ixsarix.activities.ebizpayment"),

    ACTION_CENTER_FROM_MENU_EXTRA("com.ixsarix.action_center_from_menu_extra"),
    SHOW_POP_UP_MENU("com.ixsarix.show_pop_up_menu"),
    
    EDIT_BUDDY_LIST("com.ixsarix.edit_buddy_list"),
    PICK_BUDDY_CONTACT_LIST("com.ixsarix.pick_buddy_contact_list"),
    
    CHANGE_PIN_FROM_TEMP_PIN("com.ixsarix.change_pin_from_temp_pin"),
    EXTRA_TEMP_PIN("com.ixsarix.temp_pin"),
    PICK_CONTACT("com.ixsarix.pick_contact"),
    
    CHANGE_PIN("com.ixsarix.change_pin"),
    
    WIPE_STATE("com.ixsarix.wipestatebroadcast"),
    
    LOCK_SERVICE("com.ixsarix.lockservice"),
    SHOW_LOCK_AGAIN("com.ixsarix.lockservice_showlockagain"),
    BOOT_COMPLETED("com.ixsarix.boot_completed"),
    REGISTRATION_REMINDER_ALARM("com.ixsarix.registration_reminder_alarm"),
    
    AIRPLANE_MODE_CHANGE("com.ixsarix.airplane_mode_change"),
    ACTION_AIRPLANE_MODE_CHANGED("android.intent.action.AIRPLANE_MODE"),

    /**
     * This is the platform's connectivity broadcast action. REG_FOR_CONNECTIVITY_CHANGE below is
     * this app's own action string.
     */
    CONNECTIVITY_CHANGE("android.net.conn.CONNECTIVITY_CHANGE"),	// Intended to handle network status changed.
    REG_FOR_CONNECTIVITY_CHANGE("com.ixsarix.reg_for_connectivity_change"),
    
    GET_LOCATION("com.ixsarix.get_location"),	// Get the location intent
    
    APP_REMINDER_LIST("com.ixsarix.app_reminder_list"),	// App reminder list.
    
    APP_RATING("com.ixsarix.app_rating"),
    APP_RATING_NEW("com.ixsarix.app_rating_new"),
    
    USER_FEEDBACK("com.ixsarix.user_feedback"),
    
    FEEDBACK_ON_UNINSTALL("com.ixsarix.uninstall_feedback"),
    
    HELP_CONTACT("com.ixsarix.activities.help_contact"), 	// Intent to launch help contact screen.
    EDIT_PREF("mcafee.intent.action.settings"),
    EDIT_PREF_AUTOBACKUP("mcafee.intent.action.settings.backup"),
    
    SEND_SMS("com.ixsarix.send_sms"),
    RESEND_SMS("com.ixsarix.resend_sms"),
    
    RESEND_STORED_SMS("com.ixsarix.resend_stored_sms"),
    
    ACTIVATE_PHONE("com.ixsarix.activate_phone"),	// Intent to show that phone is activated.
    ACTIVATE_ON_WEB("com.zenrivio.activate_on_web"),
	
    DEL_SMS("com.ixsarix.lockservice_delsms"),
    
    SHOW_HELP("com.ixsarix.wshelp"),
    
    LOCK("com.ixsarix.lk_command"),
    ALARM("com.ixsarix.alm_command"),
    MUGSHOT("com.ixsarix.mugshot_command"),
    SNAPSHOT_CLICK("com.ixsarix.click_snapshot_command"),
    UNLOCK("com.ixsarix.unlk_command"),
    
    SHOW_MAA_HELP("com.zenrivio.show_maa_help"),
	
	//system intents
    SYS_SMS_RECEIVED("android.provider.Telephony.SMS_RECEIVED"), 
    /**
     * Action strings that begin with android. or belong to other vendors must match the exact text
     * the platform or sender broadcasts. Changing them silently stops matching.
     */
    SYS_BOOT_COMPLETED("android.intent.action.BOOT_COMPLETED"),
    SYS_QUICK_BOOT_COMPLETE("android.intent.action.QUICKBOOT_POWERON"),
    
    // HTC intents
    HTC_QUICK_BOOT_COMPLETE("com.htc.intent.action.QUICKBOOT_POWERON"),
    /**
     * This is a power-off action even though it sits under the HTC group and its prefix is
     * android.
     */
    HTC_SHUTDOWN_DEVICE("android.intent.action.QUICKBOOT_POWEROFF"),
    
    SYS_WIFI_NETWORK_CHANGE("android.net.wifi.STATE_CHANGE"),
    ACTION_SIM_STATE_CHANGED("android.intent.action.SIM_STATE_CHANGED"),
    CHANGED_SETTINGS_VER_1("com.quavevex.change_settings_ver_1"),
    PACKAGE_REMOVED("android.intent.action.PACKAGE_REMOVED"),
    PACKAGE_ADDED("android.intent.action.PACKAGE_ADDED"),
    PACKAGE_REPLACED("android.intent.action.PACKAGE_REPLACED"),
    SYS_PACKAGE_CHANGED("android.intent.action.PACKAGE_CHANGED"),
    SMS_SENT("com.ixsarix.sms_sent"),
    VZW_PACKAGE_REMOVED("com.verizon.action.ACTION_PACKAGE_REMOVED"),	// Verizon messages
    VZW_PACKAGE_ADDED("com.verizon.action.ACTION_PACKAGE_ADDED"),		// Verizon messages
    VZW_PACKAGE_REPLACED("com.verizon.action.ACTION_PACKAGE_REPLACED"),	// Verizon messages
    VZW_CONNECTIVITY_CHANGE("com.verizon.action.CONNECTIVITY_CHANGE"),	// VZW connectivity change intent 
    VZW_WIFI_STATE_CHANGE("com.verizon.action.WIFI_STATE_CHANGED"),
    PACKAGE_DATA_CLEARED("android.intent.action.PACKAGE_DATA_CLEARED"),
    /**
     * This is the standard extra key for a replacing install, read from package broadcasts. It is
     * not an action to register for.
     */
    PACKAGE_EXTRA_REPLACING("android.intent.extra.REPLACING"),
    
    ACTION_POWER_CONNECTED("android.intent.action.ACTION_POWER_CONNECTED"),
    ACTION_BATTERY_CHANGED("android.intent.action.BATTERY_CHANGED"),
    ACTION_BATTERY_DISCONNECTED("android.intent.action.ACTION_POWER_DISCONNECTED"),
    ACTION_TIME_CHANGED("android.intent.action.TIME_SET"),
    ACTION_TIMEZONE_CHANGED("android.intent.action.TIMEZONE_CHANGED"),
    
    CHECK_SUBSCRIPTION("com.ixsarix.check_subscription"),
    CHECK_SUB_SCHEDULE_CHECK("com.zenrivio.check_sub_schedule_check"),
    
    ACTION_USER_UPDATE("com.ixsarix.user_update_command"),
    START_HEART_BEAT("com.ixsarix.heart_beat"),
    
    CLIENT_UPDATE_TASK("com.ixsarix.repeated_task_clu"),
    SEND_BS_COMMAND("com.ixsarix.repeated_task_bs"),
    SUBSCRIPTION_CHECKING_TASK("com.ixsarix.repeated_task_sub"),

    AUTO_BACKUP_TASK("com.ixsarix.repeated_task_autobackup"),
    INIT_BACKUP_TASK("com.ixsarix.repeated_task_initbackup"),
    BACKUP_BEFORE_WIPE_TASK("com.ixsarix.repeated_task_backupbeforewipe"),
    SILENT_ACTIVATION_TASK("com.ixsarix.silent_activation"),
    USER_UPDATE_TASK("com.ixsarix.repeated_task_uu"),
    //intents for VSM
    SHOW_VSM_MENU("com.ixsarix.show_vsm_menu"),
    SHOW_VSM_SETTINGS("com.ixsarix.show_vsm_settings"),
    VSM_REQUEST("com.zenrivio.intent.action.VSM_CALL"),
    
    UNINTALL_ACTIVITY("com.ixsarix.uninstall_activity"),
    
    MONITORING_SERVICE("com.ixsarix.MonitoringService"),
    
    WIPE_ACTIVITY("com.ixsarix.Wipepayment"),
    
    DEVICEADMIN_EXECUTE_LOCK("com.zenrivio.DeviceAdmin_execute_lock"),
    
    SCHEDULE_HB("com.zenrivio.RESCHEDULE_HB"),
    
    /* Intent to receive device state change.*/
    STATE_RECEIVER("com.quavevex.managers.STATE_RECEIVER"),
    SCHEDULE_SERVICE("com.zenrivio.SCHEDULE_SERVICE"),
    
    LOAD_THIRD_PARTY_APPS("com.ixsarix.load_third_party_apps"),
    
    SHOW_UPSELL_NOTIFICATION("com.ixsarix.show_upsell_notification"),	// Upsell notification intent.
    HIDE_UPSELL_NOTIFICATION("com.ixsarix.hide_upsell_notification"),	// Upsell notification intent.
    
    DEBUG_LOGGING_CLICK_TIMER_OVER("com.ixsarix.click_timer_over"),
    DEBUG_LOGGING_START("com.ixsarix.start_debug_logging"),	// Start the logging
    DEBUG_LOGGING_STOP("com.ixsarix.stop_debug_logging"),	// Stop the logging
    DEBUG_LOGGING_TIME_OVER("com.ixsarix.logging_time_over"),
    
    MEDIA_MOUNTED("android.intent.action.MEDIA_MOUNTED"),	// SD card mounted.
    
    BROWSING_SESSION_TRIGGER("com.ixsarix.browsing_session_trigger"),
    REGISTRATION_COMPLETE("com.ixsarix.registration_complete"),
    ACTIVATION_DOWNLOAD_PRODUCT_RESOURCE("com.zenrivio.activation_product_resource"),
	
    SHUTDOWN_DEVICE("android.intent.action.ACTION_SHUTDOWN"),
    
    PROGRESS_DIALOG_POPUP("com.ixsarix.activities.ProgressDialogActivity"),
    NO_WIFI_POPUP("com.ixsarix.activities.NoWiFiPopUpActivity"),
    
    MEDIA_UPLOAD_EXCEED("com.ixsarix.MediaUploadExceed"),
    DEVICE_ADMIN_LAUNCHER("com.ixsarix.device_admin_launch"),
    PHONE_LOCKED("com.ixsarix.core.services.PHONE_LOCKED"),
    PHONE_UNLOCKED("com.ixsarix.core.services.PHONE_UNLOCKED"),
    
    SHOW_SECURITY_QUESTION_USER_TIP("com.ixsarix.show_security_question_user_tip"),
    SECURITY_QUESTION_USER_TIP_SCHEDULER("com.ixsarix.security_question_user_tip_scheduler"),
    
    BATTERY_OPTIMIZER_SERVICE("com.zenrivio.so.baservice"),
    
    /**
	 * Command execution service
	 */
	COMMAND_EXECUTION_SERVICE("com.zenrivio.service.command"),
	
	CSP_GETAPPINFO("com.alvavo.csp.get_app_info"),	// For internal CSP communication		
	SHOW_CDC_DRAWER("com.alvavo.cdc.show_cdc"),
	EXTEND_BATTERY_ACTIVITY("com.zenrivio.so.activity.ExtendBatteryActivity"), //intent to launch ExtendBatteryActivity
	// Show MLS promo fragment
	MLS_PROMO_FRAGMENT("com.ixsarix.mlspromobanner"),
	
	SCHEDULE_EULA("com.intel.schedule_eula"),	//Intent used to schedule EULA notification.
	SCHEDULE_EULA_AFTER_REGISTRATION("com.intel.schedule_eula_after_registration"),	//Intent used to schedule EULA notification after registration change.
	START_MERGE_FLOW("com.intel.start_merge_flow"),	//start the merge flow.
	FORCE_UPGRADE_ACTIVITY("com.ixsarix.forceupgradescreen"),
	SURVEY_LAUNCH("com.ixsarix.surveyreceiver"),
	SURVEY_SUBMIT_SERVER_CALL_SCHEDULER("com.ixsarix.survey_submit_server_call_scheduler"),
	WIDGET_AFTER_TASK_RECEIVER("com.monetization.widget_after_task_receiver"),
	MONETIZATION_INITIALIZE("com.monetization.monetization_initialize_receiver"),
	DATA_MONETIZATION_TRIGGER_BATCH_SCHEDULER("com.datamonetization.trigger_batch_scheduler"),
	
	//Intent for viewing License Agreement Page
		VIEW_LICENSE_AGREEMENT("com.ixsarix.view.license_agreement"),
		
		//Intent used for receiving the branding call result
		BRANDING_RESULT_RECEIVER("com.zenrivio.brandingcall_receiver"),
		
		//Intent for viewing Blog details
		BLOG_FULL_VIEW("mcafee.intent.action.blog.full_view"),
		
		//Intent for viewing Privacy Notice Page
		VIEW_PRIVACY_NOTICE("com.ixsarix.view.privacy_notice"),
        
        // Intent for starting Monetization notification receiver
        MONETIZATION_NOTIFICATION_RECEIVER("com.monetization.notification_receiver"),
        
        // Intent for navigating DataUsage main screen
        DATAUSAGE_MAIN_ACTIVITY("com.zenrivio.assistant.ui.DMMainActivity"),
        
        // Intent for navigating WIFI Security Settings
        VIEW_WIFI_SECURITY_SETTINGS("mcafee.intent.action.settings.wp"),
        
        // Intent for navigating Lock Settings
        VIEW_LOCK_SETTINGS("mcafee.intent.action.settings.lock"),
        VIEW_PHONE_AUTO_LOCK_GUIDE("mcafee.intent.action.phone_autolock_guide"),
        VIEW_DEVICE_DISCOVERY_CONCENT("mcafee.intent.action.device.discovery.concent"),   // to show data consent acivity.
        //Intent for showing App Usage permission request screen
        APP_USAGE_PERMISSION_REQUEST_ACTIVITY("mcafee.intent.action.app_usage_permission_request"),        
        
        //Intent for showing modify or write systems settings permission request
        MODIFY_SYSTEM_SETTINGS_PERMISSION_REQUEST("mcafee.intent.action.system_permission_request"),
        
        DRAW_OVER_OTHER_APPS_REQUEST_ACTION("mcafee.intent.action.draw.over.apps"), //Draw over other apps Request Action
        
        DATA_LIMIT_NOTIFICATION_SCHEDULER("com.zenrivio.data.service.DMService"), //Service for Data Limit Notification Scheduler
        
        SHOW_MLS_PROMO_IN_MMS_HOME("mcafee.intent.action.mlspromolaunch"),
        
		POST_REGISTRATION_ACTIVITY("com.ixsarix.post_registration_screen"),
		
		SAFE_WIFI_POST_REGISTRATION_ACTIVITY("com.ixsarix.post_safewifi_registration_screen"),
		
		OOBE_SILENTREGISTRATION_SCREEN("com.ixsarix.silent_registration_screen"),
				
		FREE_TRIAL_EXPIRY_DETAILS_ACTIVITY("com.ixsarix.free_trial_expiry_details_screen"),	
		
		EULA_REJECT_NOTIFICATION("com.ixsarix.eula_reject_notification"), //Intent used to reschedule EULA reject notification 
		EULA_ACCEPT_NOTIFICATION("com.ixsarix.eula_accept_notification"), //Intent used to reschedule EULA accept notification
		POST_TRIAL_EXPIRY_NOTIFICATION("com.ixsarix.post_trial_expiry_notification"),
		REMIND_ME_LATER_NOTIFICATION("com.ixsarix.remind_me_later_notification"),
		OOBE_RETRY_BROADCAST("com.zenrivio.oobe.registration.retry"),
		
		SUBSCRIPTION_START_ACTIVITY("com.ixsarix.subscription_start_screen"),	
		
		SHOW_DEVICEINFO_ACTIVITY("com.ixsarix.show_deviceinfo_activity"),

		VERIZON_OOBE_SERVICE("com.zenrivio.oobe.aidl.VerizonOOBEService"), 

		REMIND_ME_LATER_NOTIFICATION_CLICKED("com.ixsarix.remind_me_later_notification_clicked"),
		EULA_REJECT_NOTIFICATION_CLICKED("com.ixsarix.eula_reject_notification_clicked"),
		GRACE_PERIOD_NOTIFICATION_CLICKED("com.ixsarix.grace_period_notification_clicked"),

		SUW_COMPLETED("com.sec.android.app.setupwizard.SETUPWIZARD_COMPLETE"),
		PACKAGE_RESTARTED("android.intent.action.PACKAGE_RESTARTED"),
		
		AUTO_PROTECTION_WIFI_ACTION("com.securityandprivacy.android.verizon.vms.wifi.autoprotecton"),
		
		SHOW_ABOUT_US("com.ixsarix.about_us_activity"),		
		OPEN_SOURCE_LICENSE_WEBVIEW_ACTIVITY("mcafee.intent.action.opensourcelicensewebview"),
		
		HELP_INFO("com.ixsarix.help_info"),
		
		SAFE_WIFI_VPN_ACTIVITY("mcafee.intent.action.mainVPNScreen"),
		SAFE_WIFI_NETWORK_ACTIVITY("mcafee.intent.action.vpnNetworkActivity"),
		IDENTITY_COMPONENTS_ACTIVITY("mcafee.intent.action.idtpScreen"),
		SERVICE_SHUTDOWN("mcafee.intent.action.service.shutdown"),
		
		IDENTITY_ENROLL_SUBSCRIPTION_ACTIVITY("mcafee.identity.subscription.activity"),
		IDENTITY_ENROLL_ACTIVITY("mcafee.intent.action.identity.enroll"),
		IDENTITY_OVERVIEW_ACTIVITY("com.zenrivio.identity.overview"),
		OTP_VERIFICATION_ACTIVITY("com.zenrivio.identity.otp_verification"),
		IDENTITY_BREACH_DETAILS_ACTIVITY("com.zenrivio.identity.breach.details"),
		IDENTITY_USER_BREACH_LIST_ACTIVITY("com.zenrivio.identity.breach.list"),
		IDENTITY_BREACH_HISTORY_ACTIVITY("com.zenrivio.identity.breach.history"),
		IDENTITY_ENROLL_ERROR_ACTIVITY("com.zenrivio.identity.enroll.error"),
		IDENTITY_SETTINGS_ACTIVITY("com.zenrivio.identity.settings"),
		IDENTITY_BREACH_COUNT_ERROR_ACTIVITY("com.zenrivio.identity.breach.count.error"),
		IDENTITY_BREACH_COUNT_BASIC_USER_ERROR_ACTIVITY("com.zenrivio.identity.basic.breach.count.error"),
		IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY("com.zenrivio.identity.breach.history.error"),
		IDENTITY_REMEDIATION_ERROR_ACTIVITY("com.zenrivio.identity.remediation.error"),
		IDENTITY_OTP_ERROR_ACTIVITY("com.zenrivio.identity.otp.error"),
		IDENTITY_REMOVE_EMAIL_ERROR_ACTIVITY("com.zenrivio.identity.remove.email.error"),
		IDENTITY_ADD_EMAIL_ERROR_ACTIVITY("com.zenrivio.identity.add.email.error"),
        IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY("com.zenrivio.identity.edit.email.error"),
		IDENTITY_MONITORED_INFO_ERROR_ACTIVITY("com.zenrivio.identity.monitored.info.error"),
		IN_APP_WEB_VIEW("mcafee.intent.action.webview"),
		IDENTITY_BASIC_USER_BREACH_REPORT_ACTIVITY("com.zenrivio.identity.basic.user.breach.report"),
		IDENTITY_BREACH_REPORT_ACTIVITY("com.zenrivio.identity.breach.report"),
		BASIC_SCAN_POST_UPGRADE_ACTIVITY("com.zenrivio.basic_scan_post_upgrade"),

        EMAIL_OTP_VERIFICATION_WITH_EINSTEIN_ACTIVITY("com.zenrivio.identity.otp_verification_with_einstein"),

		SECURITY_ADVISOR_CHAT_ACTIVITY("mcafee.intent.action.securityadvisor.chat"),

		IN_APP_UPGRADE_NOTIFICATION_CLICKED("com.ixsarix.in_app_update_notification_clicked"),

        TS_DEBUG_LOGGING_START("com.zenrivio.logger.start_debug_logging"),
        /**
         * This is the last constant; the semicolon ends the list, so new constants go before it.
         */
        TS_DEBUG_LOGGING_STOP("com.zenrivio.logger.stop_debug_logging");
    
    private final String intentString;
    
    /**
     * The initial capacity is only a starting size; the table grows to hold every constant.
     */
    private static Hashtable<String, QuaveVexIntents> wsaIntentHash =
    	new Hashtable<String, QuaveVexIntents>(20);
    
    static {
    	// The action-string map is filled here rather than in the constructor because an enum
    	// constructor may not touch a non-constant static field; this block runs after every
    	// constant exists. Keys come from toString(), so they are action strings, not constant
    	// names. If two constants ever shared a string, the one declared later would replace the
    	// earlier one and getIntent() would never return the first.
    	QuaveVexIntents[] allIntents = QuaveVexIntents.values();
    	for(QuaveVexIntents intent : allIntents) {
    		wsaIntentHash.put(intent.toString(), intent);
    	}
    }

    
    
    /**
     * The string is fixed per constant and never changes after construction.
     */
    QuaveVexIntents(String sIntentString) {
    	this.intentString = sIntentString;
    }
    
    
    /**
     * Returns the action string, not the constant name, so name() and toString() differ. Callers
     * that need the action for an Intent or a filter rely on this.
     */
    public String toString() {
    	return this.intentString;
    }
    /**
     * This overloads equals(Object) rather than overriding it, so it is chosen only when the
     * argument's static type is Intent. The match ignores case, unlike getIntent(). The intent and
     * its action must be non-null, because getAction() returns null for an intent without an
     * action and the call then throws.
     */
    public boolean equals(Intent intent) {
    	return intent.getAction().equalsIgnoreCase(this.intentString);
    }
    
    /**
     * Lookup is by exact, case-sensitive action string, never by constant name; use valueOf() for
     * names. An unknown string returns null. A null argument throws, because Hashtable rejects
     * null keys.
     */
    public static QuaveVexIntents getIntent(String intentString) {
    	return wsaIntentHash.get(intentString);
    }
    
    /**
     * Returns the intent from the enum value. Please use this method only if 
     * you want to modify the intent afterwards, otherwise use toString()
     * @return the intent for this action
     */
    public Intent getIntentObj(Context context) {
    	// The action string goes to the factory as given. Constants whose names end in EXTRA or
    	// name a service hold keys or names rather than activity actions, so building an intent
    	// from them is seldom meaningful.
    	Intent intent = IntentFactory.createIntent(context, this.intentString);
    	// Only the main menu gets these flags. setFlags() replaces every flag already on the
    	// intent, including any the factory set. CLEAR_TOP with SINGLE_TOP brings back a running
    	// main menu and drops the activities above it instead of stacking a second copy. NEW_TASK
    	// lets a non-Activity context such as a service or receiver start it.
    	if(this == SHOW_MAIN_MENU) {
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);    	
    	}
    	
    	return intent;
    	
    }
    
    
}
