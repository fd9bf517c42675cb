package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.Data;

import com.zenrivio.activation.fragments.ActivationHelper;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.comm.SmsParser;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.commands.WSCommandParser;
import com.ixsarix.core.services.BootWorker;
import com.ixsarix.core.services.ConnectivityChangeService;
import com.ixsarix.core.services.SMSAndConnectionWorker;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.SnapshotUploader;
import com.ixsarix.notification.AppListManager;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.NotificationHelper;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DebugLogging;
import com.ixsarix.utils.EulaScheduler;
import com.ixsarix.utils.PackageUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Handles system broadcasts (boot, shutdown, SMS, package, connectivity and
 * time changes) and dispatches the related work.
 */
public class QuaveVexSystemIntentReceiver extends BaseReceiver {

	private static final String TAG = "QuaveVexSystemIntentReceiver";

	DataStorage dataStore = null;

	/**
	 * Static, so it is shared by every receiver instance in the process. Nothing here sets it back
	 * to false, so once a shutdown broadcast arrives, later SIM state changes are ignored until
	 * the process ends.
	 */
	private static boolean deviceShuttingDown = false;
	LicenseManager helper;

	/**
	 * Only free users on a device tier below 4 get auto backup, which is scheduled and then
	 * rescheduled.
	 */
	public static void scheduleTasksIfEligible(Context context) {
		
		DataStorage ds = DataStorage.getInstance(context);
		if (ds.isFreeUser() && CommonPhoneUtils.getDeviceTier(context) < 4 ) {
			AutoBackupTask.schedule(context);
			AutoBackupTask.reschedule(context);
		}
		
	}
	
	/**
	 * Created on first use and reused for the rest of this receiver instance's lifetime.
	 */
	private LicenseManager getHelper(Context context) {
		
		if(helper==null) {
			helper = new LicenseManager(context);
		}
		
		return helper; 
	}
	
	/**
	 * Entry point to Systems intents
	 */
	@Override
	public void handleBroadcast(final Context context, Intent intent) {
		if (context == null) {
            return;
        }
		// Work below runs after handleBroadcast returns, so it uses the application context rather
		// than the receiver's context.
		final Context appContext = context.getApplicationContext();
		
		// If secure services are not allowed, every action is dropped, including shutdown and
		// boot.
		if (!SettingsStore.getInstance(context).isSecureServicesAllowed()) {
			Logger.log(TAG, "Secure Services not allowed");
			return;
		}
		
		if (intent == null || intent.getAction() == null) {
			return;
		}
		
		QuaveVexIntents action = QuaveVexIntents.getIntent(intent.getAction());
		
		if (action == null) {
			return;
		}
		
		switch (action) {
			case SHUTDOWN_DEVICE:
			case HTC_SHUTDOWN_DEVICE:
				Logger.log(TAG, "Shut down device");
				deviceShuttingDown = true;
				return;
			case ACTION_SIM_STATE_CHANGED:
				if (deviceShuttingDown) {
					return;
				}
				break;
			case SYS_SMS_RECEIVED:
				if(SettingsStore.getInstance(appContext.getApplicationContext()).isEulaAccepted()) {
					// Serializes SMS handling on this receiver instance, so two deliveries to the
					// same instance never parse and schedule at the same time.
					synchronized (this) {
						handleSmsReceived(appContext, intent) ;
					}
				} else {
					Logger.log(TAG, "Eula not accepted, hence not processing sms");
				}
				return;
				
            case HTC_QUICK_BOOT_COMPLETE:
            case SYS_QUICK_BOOT_COMPLETE:
            // Fall through
            case SYS_BOOT_COMPLETED:
            	{
	            	BackgroundExecutor.execute(new TraceableRunnable("WS", "handle_boot") {
						@Override
						public void run() {
		            		boolean eulaStatus = SettingsStore.getInstance(appContext.getApplicationContext()).isEulaAccepted();
		            		if (Logger.isLoggable(TAG, Log.DEBUG)) {
							    Logger.log(TAG, "isEulaAccepted " + eulaStatus + "SYS_BOOT_COMPLETED" + System.currentTimeMillis());
							}
		            		if(!eulaStatus) {
		            			return;
		            		}

		            		/* set subscription information once boot completed
			                */
		            		try {
		            			// A failure here is only logged, so the rest of the boot handling
		            			// still runs.
		            			ConfigManager.getInstance(appContext.getApplicationContext())
		            				.setConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST, "false");
		            		} catch (Exception exception) {
		            			// lets catch it, so that based on it app should not crash.
		            			Logger.log(TAG, "Exception thrown in setSubscriptionInformation");
		            		}
		            		
		            		if(NetworkUtils.isNetworkAvailable(appContext)) {
		            			BackgroundExecutor.getHandler().post(new Runnable() {
		            				@Override
		            				public void run() {
		            					// Network and activation state are checked again when the
		            					// posted task runs, since they may change after posting.
		            					// Clearing boot_received means this path shows the
		            					// notification once per set flag.
		            					if(NetworkUtils.isNetworkAvailable(appContext)	&& !DataStorage.getInstance(appContext).isActivated()	&&  (DataStorage.getInstance(appContext).getBoolean("boot_received", false)==true))  {
		            						Logger.log(TAG, "boot complete, show notification");
		            						DataStorage.getInstance(appContext).putBoolean("boot_received", false);
		            						NotificationHelper.showNotification(appContext.getApplicationContext());
		            					} 
		            				}
		            			});
		            		}
		            		boolean isSimRemovedOnBootComplete = false;
		            		
		            		/**
			                 * First check if SIM is removed or not before boot
			                 */
			                if (eulaStatus) {
			                	isSimRemovedOnBootComplete = DataStorage.getInstance(appContext).isSimRemovedOnBoot();
			                }
		            		final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		            		// A SIM recorded as removed before boot, or any SIM state other than
		            		// absent, starts the boot work after 1 ms. An absent SIM with no such
		            		// record delays it by 10000 ms.
		            		if (isSimRemovedOnBootComplete || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
				                Logger.log(TAG, "Receieved android.intent.action.BOOT_COMPLETED");
				                JobScheduler2.schedule(appContext, BootWorker.class, QuaveVexJob.BOOT_COMPLETED.getId(), 1L, false, false);
		            		}else {
		            			/**
		            			 * No SIM reported yet upon boot completed, so the boot work is delayed
		            			 * to give the SIM time to become available.
		            			 */
		            			JobScheduler2.schedule(appContext, BootWorker.class, QuaveVexJob.BOOT_COMPLETED.getId(), 10000L, false, false);
		            		}
		            		
		            		SchedulerService.scheduleServices(appContext);
		            		
		            		//show upsell notification after boot up
		            		if(ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION) && PreferenceReader.getBoolean(appContext,"user_registered")) {		            			
		            			LicenseManager helper = getHelper(appContext);
		            			// The upsell rescheduling applies only when the subscription type
		            			// is 2, as in the time and timezone cases.
		            			if(2 ==  helper.getLicenseType()){
		            				UpsellNotificationManager.getInstance(appContext).rescheduleUpsellNotificationAfterBoot();
		            			}
		            		}
		            		DebugLogging.init(appContext);
		            		ActivationHelper.getInstance(appContext).refresh();
		            		// Eula tracking- If already tracking is scheduled, do Nothing
		            		EulaScheduler eulaStart = new EulaScheduler(appContext);
		            		SettingsStore sstore = SettingsStore.getInstance(appContext);
		            		if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.log(TAG, "Eula Boot Up: isEulaTrackingSchedule : "+sstore.isEulaTrackingScheduled()+"& isEulaTrackingAfterRegistrationSchedule: "+sstore.isEulaTrackingAfterRegistrationScheduled());
							}
		            		// Each EULA tracking job is scheduled only when not already scheduled,
		            		// so a reboot does not add a duplicate.
		            		if(!sstore.isEulaTrackingScheduled())
		            			eulaStart.scheduleEula("2");
		            		if(!sstore.isEulaTrackingAfterRegistrationScheduled())
		            			eulaStart.scheduleEula("3");		            		
		            		return;
		            	}
	            	});
	            	// Boot actions return here, so they never reach the generic background handler
	            	// below.
	            	return;
            	}
	            
		}
		
		BackgroundExecutor.execute(new TraceableRunnable("WS", "handle_sys_events") {
			@Override
			public void run() {
			
				try {
					dataStore = DataStorage.getInstance(appContext.getApplicationContext());
					boolean eulaStatus = SettingsStore.getInstance(appContext.getApplicationContext()).isEulaAccepted();
					
					// Make sure we remain in sync with subscription.
					if(dataStore.isActivated())
					{
					    scheduleTasksIfEligible(appContext);
						SubscriptionCheck.check(appContext,false);
					}

					if(!dataStore.isActivated()) {
						if (ConfigManager.getInstance(appContext).isSilentActivationEnabled())
						{
							Logger.log(TAG, "Activated through SilentActivation & Product Not Activated-Check subscription");
							SubscriptionCheck.check(appContext,false);
						}
					}
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.log(TAG, "Received " + intent.getAction()) ;
						Logger.log(TAG, "Intent gets action = " + intent.getAction());
						Logger.log(TAG, "Eula Accepted: " + eulaStatus);
					}
					
					// Cannot be null here, because handleBroadcast returned earlier for unknown
					// actions.
					QuaveVexIntents action = QuaveVexIntents.getIntent(intent.getAction());
					switch (action) {
						case PACKAGE_REMOVED:
							if(eulaStatus){
								String strPkgRemovedData = intent.getDataString();	
								if (PackageUtils.isValidData(strPkgRemovedData)) {
									// A removal that is part of a replace never triggers the
									// command below, even on an activated device.
									boolean pkgReplace = (intent.getBooleanExtra(QuaveVexIntents.PACKAGE_EXTRA_REPLACING.toString(), false));
							        if (pkgReplace == false)
							        {
							        	boolean isActivated = DataStorage.getInstance(appContext).isActivated();
							        	if (isActivated) {
							        		CommandExecutor.execute(appContext, true, 6);
								        }
							        }
								}
								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.log(TAG, "strPkgRemovedData = " + strPkgRemovedData);
								}	
								AppListManager.refresh(appContext, true);
								Logger.log(TAG, "Informing notification tray component about the change");
							}
							break;
						case PACKAGE_REPLACED:
			            	if(eulaStatus){
			            		handlePackageChanged(intent, appContext, false);
			            	}
			            	break;
				        case PACKAGE_ADDED:
				        	if(eulaStatus) {
				        		Logger.log(TAG, "calling packafe added");
				        		EventBasedNotification.notifyPackageAdded(appContext);
				        		handlePackageAdded(intent,appContext) ;
				        	}
				        	break;
						case SYS_PACKAGE_CHANGED:
							if(eulaStatus){						
								handlePackageChanged(intent, appContext, true);
							}
							break;
						case ACTION_AIRPLANE_MODE_CHANGED:
							Logger.log(TAG, "Airplane mode changed");
							// The worker runs after 1000 ms, the same delay used for SIM state
							// changes and received SMS.
							JobScheduler2.schedule(appContext, SMSAndConnectionWorker.class, QuaveVexJob.AIRPLANE_MODE_CHANGE.getId(), 1000L, false, false);
							break;
							
						case ACTION_TIME_CHANGED:
							Logger.log(TAG, "Time changed");
            				Logger.log(TAG, "PROPERTY_USER_REGISTERED = "+PreferenceReader.getBoolean(appContext,"user_registered"));
            				Logger.log(TAG, "ENABLE_UPSELL_IN_ACTIVE_SUBSCRIPTION = "+ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION));                			
							if (ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION) && PreferenceReader.getBoolean(appContext,"user_registered")) {
								LicenseManager helper = getHelper(appContext);
			            		if(2==helper.getLicenseType()){
			            			UpsellNotificationManager.getInstance(appContext).rescheduleUpsellNotification(0);// 0- time changed
			            		}					
	                		}	
							break;
						case ACTION_TIMEZONE_CHANGED:
							Logger.log(TAG, "TimeZone changed");
							if (ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION) && PreferenceReader.getBoolean(appContext,"user_registered")) {
								LicenseManager helper = getHelper(appContext);
    		            		if(2==helper.getLicenseType()){
    		            			UpsellNotificationManager.getInstance(appContext).rescheduleUpsellNotification(1);// 1- timezone changed 
    		            		}	
							}	
							break;
							
						case SMS_SENT:
							int resultCode = intent.getIntExtra("status", -1);
							// Status values 1, 3 and 4 end handling here.
							if (resultCode == 3 || resultCode == 4 || resultCode == 1)
								break;
							// Any other status is handled like a connectivity change
						case CONNECTIVITY_CHANGE:
							boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);

							if (MSSComponentConfig.EWiFiProtection.isEnabled(appContext) && SettingsStore.getInstance(appContext).isWiFiProtectionEnabled()) {
								ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
								if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
		 							if (Logger.isLoggable(TAG, Log.DEBUG)) {
		 								Logger.log(TAG, "Wifi is connected::"+activeNetwork.toString());
		 							}						
								
								} else if (noConnectivity) {
									Logger.log(TAG, "network Disconnected");
								}
							}
							
	 						// A missing noConnectivity extra reads as false, so the snapshot
	 						// upload and connectivity service treat it as connected.
	 						boolean noConnectivityForSnapshot = intent.getBooleanExtra("noConnectivity", false);
							
							if(!noConnectivityForSnapshot) {
								if(DataStorage.getInstance(appContext).isActivated() && WSFeatureConfig.EMugshot.isEnabled(appContext))	{
									Logger.log(TAG, "Upload pending snapshot if any");
									SnapshotUploader.upload(appContext);
								}
							}
							
							if (!noConnectivityForSnapshot) {
								appContext.startService(QuaveVexIntents.CONNECTIVITY_CHANGE.getIntentObj(appContext).setClass(appContext, ConnectivityChangeService.class));
								
								// Unlike the boot path, this does not clear boot_received, so each
								// connect event can show the notification again while unactivated.
								if((DataStorage.getInstance(appContext).isActivated() ==false) &&
				    					  (DataStorage.getInstance(appContext).getBoolean("boot_received", false)==true))  {
										NotificationHelper.showNotification(appContext.getApplicationContext());
									}
							}			
							break;
						
						case SYS_WIFI_NETWORK_CHANGE:
						{
							ConfigManager manager = ConfigManager.getInstance(appContext);
							NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
							// && binds tighter than ||, so this runs when silent activation is
							// required, or when it is enabled and the product is not yet
							// activated.
							if (manager.isSilentActivationRequired() || manager.isSilentActivationEnabled() && !dataStore.isActivated()) {
								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.log(TAG, "networkInfo.isConnected::" + networkInfo.isConnected());
								}
								// Start silent activation once connected
								if (networkInfo.isConnected() && manager.getExpectedEulaState().equals(manager.getConfig(ConfigManager.Configuration.EULA_ACCEPTED))
										&& !manager.isSilentActivationStarted()) {
									appContext.startService(QuaveVexIntents.SILENT_ACTIVATION_TASK.getIntentObj(appContext));
								}
							}
							// The heartbeat runs only for activated devices that report a
							// connected network.
							if (networkInfo.isConnected() && dataStore.isActivated()) {
								runInitSafely(appContext);
							}
							break;
						}
						
						case ACTION_SIM_STATE_CHANGED:
							Logger.log(TAG, "Phone State Changed, send intent");
							JobScheduler2.schedule(appContext, SMSAndConnectionWorker.class, QuaveVexJob.ACTION_SIM_STATE_CHANGED.getId(), 1000L, false, false);

							break;
	
						case MEDIA_MOUNTED:
							Logger.log(TAG, "Media mounted");
							EventBasedNotification.notifySdCardInserted(appContext);
							break;
				            
			            default:
			            	break;		                
					}
				} catch (Throwable th) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Throwable throwable = th;
						StackTraceElement[] lines = throwable.getStackTrace();
						Logger.log(TAG, "Exception:" + throwable+ "\nStack Trace: ");
						for (StackTraceElement line : lines) {
							Logger.log("STACK:: ", line.toString());
						}
					}
				} 
			}
	    });
	}
	
	/**
     * Runs Init and catch the exception if any. 
     * 
     * @param context
     */
    public static void runInitSafely(Context context) {
        // Only Exception is caught, so an Error from the heartbeat still propagates to the caller.
        try {
        	HeartBeatTask.execute(context.getApplicationContext());
        } catch (Exception e) {
        	Logger.error(TAG, "Exception ", e);
        }
    }
	
	  /**
	   * installed is true for added and changed packages and false for replaced ones. The upa
	   * notification depends only on the data string being valid.
	   */
	  public void handlePackageChanged(Intent intent, Context appContext, boolean installed) {
		  String strPkgRemovedData = intent.getDataString();	
		  if (Logger.isLoggable(TAG, Log.DEBUG)) {
			  Logger.log(TAG, "Package data string = " + strPkgRemovedData);
		  }
	      AppListManager.refresh(appContext, false);
	      
	      Logger.log(TAG, "Informing notification tray component about the change");
	      
	      if(PackageUtils.isValidData(strPkgRemovedData)) {
	          // The notification id comes from a resource, so showing it again replaces the
	          // earlier one with the same id.
	          int notificationId = appContext.getResources().getInteger(R.integer.ws_ntf_upa_enabled_prior);
	          String productName = dataStore.getProductName();
	          String upaMsg = appContext.getString(R.string.ws_upa_notifcation);
	          upaMsg = StringFormatter.format(upaMsg, new String[]{productName});
	          NotificationCenter.getInstance(appContext).show(notificationId, upaMsg);
	          PackageUtils.clearNotification(appContext);
	      }
	      
	      if(installed) {
	          // Only a broadcast about this app's own package, in the form package:<name>, marks
	          // the app as updated. Other packages only refresh the list and notification.
	          String packageName = "package:"+appContext.getPackageName();
	          if(strPkgRemovedData.equals(packageName)) {
	              Logger.log(TAG, "Setting updated app state to TRUE");
	              DataStorage.getInstance(appContext).setAppUpdated(true);
	              if(DataStorage.getInstance(appContext).isActivated()) {
	                  Logger.log(TAG, "Informing other components about App Update Need not Happen: ");
	            	  	LicenseManager registration = new LicenseManager(appContext);
	            	  	registration.refresh();
	              }
	          }	
	      }
	  }
	  
	  public void handlePackageAdded(Intent intent, Context appContext) {
		  // An added package is handled exactly like a changed one with installed set to true.
		  handlePackageChanged(intent, appContext, true);
	   }

	  private void handleSmsReceived(Context context, Intent intent) {
		  Logger.log(TAG, "invokeServerToHandleSMSReceived called");
		  
		  String address[];
		  String message[];
		  
		  // get device teir no.
		  int deviceTier = CommonPhoneUtils.getDeviceTier(context);
		  
		// Command detection and the SMS notification happen only on device tiers above 3.
		if(deviceTier > 3) {
		  Object [] pdus = (Object[]) intent.getSerializableExtra("pdus");
    	  if(pdus == null) {
    		  return;
    	  }
    	  
    	  // A command in the first part stops the ordered broadcast
          SmsParser smsMessage = SmsParser.parse((byte[])pdus[0]);
          String messageBody = smsMessage.getMessageBody();
          // Only the first PDU is checked for a command. The broadcast is aborted only if it is
          // ordered, because abortBroadcast applies only to ordered broadcasts.
          if(messageBody != null &&WSCommandParser.isCommand(context, messageBody) && isOrderedBroadcast()) {
          	abortBroadcast();
          } else {
        	  EventBasedNotification.notifySmsReceived(context);
          }
		}
		
		// Retrieve PDU from the intent which holds the SMS/SMSs
		Object [] pdus = (Object[]) intent.getSerializableExtra("pdus");
		if(pdus !=null ){
			int numberMessages = pdus.length;
			SmsParser [] messages = new SmsParser[numberMessages];
			address = new String[numberMessages];
			message = new String[numberMessages];
			if(Logger.isLoggable(TAG, Log.DEBUG)) {
	    		Logger.log(TAG,  "  getConcatenatedMessages start size :" + numberMessages);
	    	}
			for(int i=0; i<numberMessages; i++) {
				messages[i] = SmsParser.parse((byte[])pdus[i]);
				String originatingAddress = messages[i].getOriginatingAddress();
				String messageBody = messages[i].getMessageBody();
				address[i] = originatingAddress;
				message[i] = messageBody;
				if(Logger.isLoggable(TAG, Log.DEBUG)) {
		    		Logger.log(TAG,  "  getConcatenatedMessages originatingAddress " + originatingAddress);
		    	}
			}
			// Both arrays have one entry per PDU in the same order, so address[i] and message[i]
			// always come from the same part.
			JobScheduler2.schedule(context, SMSAndConnectionWorker.class, QuaveVexJob.SYS_SMS_RECEIVED.getId(), 1000L, false, false, new Data.Builder().putStringArray("ADDRESSES", address).putStringArray("MESSAGE_BODIES", message).build());
		}
	}
}
