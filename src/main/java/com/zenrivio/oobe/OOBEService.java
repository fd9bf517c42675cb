/*
 * Bound service that runs device registration for a verified caller, exposing one remote method
 * through its binder. Each call checks the caller, refuses to overlap another call, stores the
 * scan choices, then either fails, shows the welcome screen, or goes on to account registration or
 * license activation. Screens started from here report back through the static setResult methods,
 * which wake the binder thread blocked in waitForActivityResult. All flags and the shared result
 * live in static fields guarded by resultLock, so they span service instances, and onUnbind
 * releases the busy flag for the next caller.
 */
package com.zenrivio.oobe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.aidl.IOobeService;
import com.zenrivio.oobe.aidl.RegResult;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.EulaScheduler;
import com.ixsarix.utils.QuaveVexIntents;

public final class OOBEService extends Service
{
    private static final String TAG = "OOBEService";
    /**
     * Guards callInProgress, waitingForResult, registrationInProgress and the shared resultCode
     * written by the setters, and is also the monitor that blocked callers wait on.
     */
    private static Object resultLock = new Object();
    /**
     * Used only to hand over the unbind event: onUnbind notifies it and setResultAndNotify waits
     * on it.
     */
    private static Object unbindLock = new Object();
    /**
     * Marks a live binder call; set in initiateRegistration and cleared both at its end and in
     * onUnbind.
     */
    private static boolean callInProgress = false;
    private static boolean waitingForResult = false;
    /**
     * Result handed back by the started activity; reset to UNKNOWN before each screen is shown so
     * a stale value is not returned.
     */
    private static ResultCode resultCode = ResultCode.UNKNOWN;
    /**
     * Overwritten by every call that reaches the accepted-EULA path; may be null when the bundle
     * fails validation.
     */
    private static RegistrationInfo pendingRegistration = null;
    private static boolean registrationInProgress = false;
    
	@Override
	public IBinder onBind(Intent intent)
	{
		if (Logger.isLoggable(TAG, 3))
		{
			Logger.log(TAG, "onBind");
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Clearing the flag here, not only at the end of the call, lets a new agent bind and call
		// even if the previous call's state was left set.
		synchronized (resultLock)
		{
			//allow subsequent calls from other agents
			callInProgress = false;
		}
		// Wakes a setResultAndNotify caller that is waiting up to one second for this unbind.
		synchronized (unbindLock)
		{
			unbindLock.notifyAll();
		}
		return super.onUnbind(intent);
	}
	
    public IOobeService.OobeServiceStub binder = new IOobeService.OobeServiceStub()
    {
		@Override
		public RegResult initiateRegistration(Bundle params) throws RemoteException
		{
			final Context context = OOBEService.this;
			if (Logger.isLoggable(TAG, 3))
			{
				Logger.log(TAG, "initiateRegistration called");
			}
			RegResult result = new RegResult(); 

    		// Local shadowing the static field; it stays UNKNOWN when params is null, verification
    		// fails, or ConfigManager is unavailable.
    		ResultCode resultCode = ResultCode.UNKNOWN;
    		if(params == null)
    		{
    			//invalid input, do nothing
    		}
    		else
    		{
    			String key = params.getString("KEY");
    			// Checks the caller's uid against the KEY value from the bundle; on failure
    			// nothing else runs.
    			if(!CallerVerifier.verify(context, getCallingUid(), key))
    			{
    				Logger.log(TAG, "Verification failed.");
    			}
    			else
    			{
    				boolean started = false;
					// Both busy checks and the claim happen under one lock so two concurrent
					// callers cannot both start.
					synchronized (resultLock)
					{
						if (callInProgress)
						{
							resultCode = ResultCode.ERROR_PREVIOUS_CALL_RUNNING;
						}
						else if (registrationInProgress)
						{
							resultCode = ResultCode.REG_IN_PROGRESS;
						}
						else
						{
							callInProgress = true;
							registrationInProgress = true;
							started = true;
		    			}
					}
					
					if (started)
					{
						// initialize the framework before registering
						AppFramework.getInstance(getApplicationContext()).initialize();
		    			
		    			ConfigManager config = ConfigManager.getInstance(context);
		    			// When config is null no branch below runs, but the busy flags are still
		    			// cleared afterwards.
		    			if(config != null)
		    			{
		    				boolean bForceRegistration = config.getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
		    				
		    				//apply scanning related settings first
	    					applyScanSettings(params);
		    				
		    				boolean eulaAccepted = params.getBoolean("EULA_ACCEPTED");
		    				boolean isSilent = false;
		    				// An explicit IS_SILENT value wins; the stored policy is read only
		    				// when the key is absent.
		    				if(params.containsKey("IS_SILENT"))
		    				{
		    					isSilent = params.getBoolean("IS_SILENT");
		    				}
		    				else
		    				{
		    					//get from policy storage
		    					isSilent = OobeStorage.getInstance(getApplicationContext()).isSilentRegistration();
		    				}

							//Check if eula accepted
			    			//if eula not accepted, show eula activity
			    			//if eula accepted, proceed to do registration
    						if(!eulaAccepted && !EulaHelper.isAccepted(context))
    						{
    							// Without an accepted EULA a silent call fails at once, while an
    							// interactive one blocks until the welcome screen reports a
    							// result; registration does not continue in this call either way.
    							if(isSilent)
    							{
    								if(Logger.isLoggable(TAG, 3))
    								{
    									Logger.log(TAG, "Eula is not accepted, return error");
    								}
    								resultCode = ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED;
    							}
    							else
    							{
				    				// Show Welcome and Eula acceptance dialog
    								resultCode = showWelcomeActivity(context);
    							}
    						}
    						else
    						{
    							// Reached when either the bundle or the stored state says
    							// accepted, and records acceptance before registration starts.
    							EulaHelper.accept(context);
				    			
    							EulaScheduler eulaScheduler = new EulaScheduler(context);
				    			eulaScheduler.schedule();
				    			
	    						pendingRegistration = buildRegistrationInfo(params);
	    							    						
	    	    				resultCode = runRegistration(bForceRegistration, isSilent);
    						}
		    			}

						// Released on every path that claimed the flags, so later calls are not
						// refused with REG_IN_PROGRESS.
						synchronized (resultLock)
						{
							callInProgress = false;
							registrationInProgress = false;
						}
					}

					
				}
			}
			result.setResultCode(resultCode.getResultcode());
			result.setResultDesc(resultCode.getResultcodeDesc());
			if(Logger.isLoggable(TAG, 3))
			{
				Logger.log(TAG, "OOBE returns " + result.getResultDesc());
			}
			return result;
		}
    };

    /**
     * Returns null unless EMAIL and PIN are both non-empty and at least one of PASSWORD,
     * ACTIVATION_CODE or SERIAL_KEY is present; for example email, pin and only a serial key still
     * build an object.
     */
    private RegistrationInfo buildRegistrationInfo(Bundle params)
    {
		RegistrationInfo pendingRegInfo = null;
				
		String activationCode = params.getString("ACTIVATION_CODE");
		String serialKey = params.getString("SERIAL_KEY");
		String userName = params.getString("EMAIL");
		String password = params.getString("PASSWORD");
		String mdn = params.getString("MSISDN");
		String pin = params.getString("PIN");
		
		//if email or pin is empty
		if(TextUtils.isEmpty(userName)
		|| TextUtils.isEmpty(pin)
		//or password/activation code/serialKey are all empty
		|| (TextUtils.isEmpty(password) && TextUtils.isEmpty(activationCode) && TextUtils.isEmpty(serialKey)))
		{
			//invalid parameters
			pendingRegInfo = null;
		}
		else
		{
			pendingRegInfo = new RegistrationInfo(userName, password, mdn, pin, activationCode, serialKey);
		}
		return pendingRegInfo;
    }
    
    /**
     * Packs the two booleans into bits, VSM as 1 and AP as 2, each defaulting to true; a bundle
     * with neither key stores 3, and AP set false with VSM absent stores 1.
     */
    private void applyScanSettings(Bundle params)
    {
    	boolean isAPScan = params.getBoolean("ENABLE_AP_INITIAL_SCAN", true); //default true
		
		boolean isVsmScan = params.getBoolean("ENABLE_VSM_INITIAL_SCAN", true); //default true

		int flags = 0;

		if (isVsmScan)
		{
			flags |= 1;
		}
				
		if (isAPScan)
		{
			flags |= 2;
		}

		SettingsStore settings = SettingsStore.getInstance(this);
		settings.setInitialScanFlags(flags);
    }
    
    /**
     * On success the manager is prepared, the full info stored, and finish decides the returned
     * code; on failure only email and msisdn are kept, with password, pin and both codes passed as
     * null.
     */
    private ResultCode registerAccount(RegistrationInfo registrationInfo)
    {
    	ResultCode retCode = ResultCode.UNKNOWN;
		RegistrationManager regManager = RegistrationManager.getInstance(this);
    	retCode = regManager.registerAccount(registrationInfo);
		if (retCode == ResultCode.SUCCESS)
		{
		    regManager.prepare();
		    
			regManager.storeInfo(registrationInfo);

			retCode = regManager.finish(registrationInfo);
		}
		else
		{
		    //pin is not stored ...set it to null.
		    regManager.storeInfo(new RegistrationInfo(registrationInfo.getEmail(), null, registrationInfo.getMsisdn(), null, null, null));
		}
		return retCode;
    }
    
    /**
     * Activation is attempted only when the license type reads 0; any other type returns
     * ERROR_ALREADY_ACTIVATED without contacting the activator.
     */
    private ResultCode activateLicense()
    {
    	ResultCode retCode = ResultCode.SUCCESS;

    	LicenseManager licenseManager = new LicenseManager(this);
    	if(licenseManager.getLicenseType() == 0)
		{
			retCode = LicenseActivator.getInstance(this).activate();
			if(retCode == ResultCode.SUCCESS)
			{
            	scheduleDeferredCheck(this);
			}
		}
    	else
    	{
    		retCode = ResultCode.ERROR_ALREADY_ACTIVATED;
    	}

    	return retCode;
    }
    
    /**
     * Called only after a successful activation; it writes subscription info with Long.MAX_VALUE
     * as the end time and the current time as the start.
     */
    private void scheduleDeferredCheck(Context ctx)
    {
        ConfigManager config = ConfigManager.getInstance(ctx);

		if (Logger.isLoggable(TAG, 3))
		{
			Logger.log(TAG, "new LicenseManagerDelegate(activity).getSubscriptionType(): " 
				+ new LicenseManager(ctx).getLicenseType());
		}

        long currentTime = System.currentTimeMillis();
        // subscription without an end date
        config.setSubscriptionInfo(
            5,
            (int)((Long.MAX_VALUE - currentTime) / 86400000L),
            Long.MAX_VALUE,
            currentTime,
            true);

		// A value of zero or less skips scheduling the reminder, though the days value is still
		// logged.
		int days = config.getIntConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);
		if (days > 0)
		{
			DailyTrigger trigger = new DailyTrigger(days, 0L);
			TaskScheduler scheduler = new TaskScheduler(ctx);
			// The reminder is registered under this fixed task name, so rescheduling reuses that
			// identity.
			scheduler.schedule("mfe.schedule.deferred.registration.check", 
				trigger, new DeferredRegistrationCheckReminder());

		    if (Logger.isLoggable(TAG, 3)) {
		        Logger.log(TAG, "schedule: " + trigger);
		    }
		}

    	if (Logger.isLoggable(TAG, 3))
    	{
    		Logger.log(TAG, "days: " + days);
    	}
    }
    
    /**
     * With force registration off, the call goes straight to license activation and
     * pendingRegistration is ignored.
     */
    private ResultCode runRegistration(boolean isForceRegistration, boolean isSilent)
    {
    	ResultCode resultCode = ResultCode.UNKNOWN;
    	
    	//check force registration, if force registration, do registration
		//if not force registration, activate license
    	if(isForceRegistration)
    	{
    		// Without usable data a silent call cannot ask the user and returns
    		// ERROR_INVALID_DATA; an interactive call opens the activation screen instead.
    		if(OOBEService.pendingRegistration != null)
    		{
    			//if not silent and both values are empty, let the user complete registration
    			if(!isSilent && (TextUtils.isEmpty(OOBEService.pendingRegistration.getPassword()) && TextUtils.isEmpty(OOBEService.pendingRegistration.getPin())) )
    			{
    				resultCode = showActivationScreen(this);
    			}
    			else
    			{
        			if(Logger.isLoggable(TAG, 3))
        			{
        				Logger.log(TAG, "is silent registration, do background registration now");
        			}
    	    		resultCode = registerAccount(OOBEService.pendingRegistration);
    			}
    		}
    		else
    		{
    			if(isSilent)
    			{
    				resultCode = ResultCode.ERROR_INVALID_DATA;
    			}
    			else
    			{
    				resultCode = showActivationScreen(this);
    			}
    		}
    	}
    	else
    	{
    		resultCode = activateLicense();
    	}
    	return resultCode;
    }
    
    private ResultCode showWelcomeActivity(Context context)
    {
    	ResultCode resultCode = ResultCode.UNKNOWN;
    	OOBEService.resultCode = ResultCode.UNKNOWN;

		synchronized (resultLock)
		{
			// The flag is raised before startActivity so a result delivered quickly by the
			// activity is not followed by a wait that never ends.
			waitingForResult = true;
		}

		Intent startActivityIntent = new Intent(context, WelcomeActivity.class);
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(startActivityIntent);
		
		waitForActivityResult();
		
		resultCode = OOBEService.resultCode;

    	return resultCode;
    }
    
    private ResultCode showActivationScreen(Context context)
    {
    	ResultCode resultCode = ResultCode.UNKNOWN;
    	OOBEService.resultCode = ResultCode.UNKNOWN;
		//is background
		Logger.log(TAG, "show registration"); 

		Intent startActivityIntent = IntentFactory.createIntent(context, QuaveVexIntents.ACTIVATE_PHONE.toString());
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Same ordering as the welcome screen: the wait flag must be set before the activity can
		// answer.
		synchronized (resultLock)
		{
			waitingForResult = true;
		}
		context.startActivity(startActivityIntent);
		
		waitForActivityResult();
		
		//update retry settings based on response
		resultCode = OOBEService.resultCode;
		// Retry settings are updated only after the activation screen reports SUCCESS.
		if(resultCode == ResultCode.SUCCESS)
		{
			// copy the initial scan flags into the retry settings
			int scanFlags = SettingsStore.getInstance(context).getScanFlags(3);
			SettingsStore settingsStore = SettingsStore.getInstance(context);
			settingsStore.setOobeRetryInterval((scanFlags & 1) > 0);
			settingsStore.setOobeRetryCount((scanFlags & 2) > 0);
		}

    	return resultCode;
    }
    
    /**
     * Blocks the binder thread until a setResult method clears waitingForResult; an interrupt is
     * logged and the loop waits again.
     */
    private void waitForActivityResult()
    {
		synchronized (resultLock)
		{
			while (waitingForResult)
			{
				try
				{
					resultLock.wait();
				} catch (InterruptedException e)
				{
					Logger.log(TAG, "", e);
				}
			}
		}
    }
    
	/**
	 * After waking the waiting call, the caller holds for up to one second or until onUnbind
	 * notifies unbindLock, whichever comes first.
	 */
	public static void setResultAndNotify(ResultCode result)
	{
		synchronized (resultLock)
		{
			OOBEService.resultCode = result;
			waitingForResult = false;
			resultLock.notifyAll();
		}
		synchronized(unbindLock)
		{
			try 
			{
				//wait up to one second for the service to be unbound
				unbindLock.wait(1 * 1000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Same hand-off as setResultAndNotify but returns at once without waiting for the unbind.
	 */
	public static void setResultQuietly(ResultCode result)
	{
		synchronized(resultLock)
		{
			OOBEService.resultCode = result;
			waitingForResult = false;
			resultLock.notifyAll();
		}
	}
	
	public static boolean isCallInProgress()
	{
		synchronized(resultLock)
		{
			return callInProgress;
		}

	}
	
	/**
	 * Lets code outside the service set or clear the flag that makes initiateRegistration answer
	 * REG_IN_PROGRESS.
	 */
	public static void setRegistrationInProgress(boolean inProgress)
	{
		synchronized(resultLock)
		{
			registrationInProgress = inProgress;
		}

	}


	public static boolean isRegistrationInProgress()
	{
		synchronized(resultLock)
		{
			return registrationInProgress;
		}
	}
}
