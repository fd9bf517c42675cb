/*
 * Implements Message2 on top of Firebase Cloud Messaging. Availability depends on the Google Play
 * services status. A cached token counts only when the stored reg_id exists, the account check
 * passes, and it was stored under the current product version code. fetchToken takes the token
 * from the settings store or asks Firebase for one. The token it receives is written to the
 * msg.gcm config file and reported to MessagingManager on a background thread. storeRegistration
 * and the two checks share the reg_id, reg_appVer and reg_email keys, so changing a key on one
 * side means changing it on the other.
 */
package com.zenrivio.messaging.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.messaging.Message2;
import com.zenrivio.messaging.MessageResult;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.wsstorage.SettingsStore;

public class GoogleMessagingService implements Message2 {
	private static final String logTag = "GoogleMessagingService";
	
	/**
	 * Holding the application context keeps this long-lived object from retaining an activity.
	 */
	protected final Context context;
	
	public GoogleMessagingService(Context context, AttributeSet attrs) {
		// Save the application context.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public String getServiceName() {
		return "FCM";
	}
	
	@Override
	public boolean isServiceAvailable() {
		// Only missing, disabled or invalid statuses count as unavailable; any other status, such
		// as an update being required, still returns true.
		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		
		// Check the GP service.
		int playStatus = googleApi.isGooglePlayServicesAvailable(context);
		
		if (Logger.isLoggable(logTag, 3)) {
			Logger.debug(logTag, "GP status: " + googleApi.getErrorString(playStatus) + " (" + playStatus + ").");
		}
		
		// Determine if the service is usable.
		return (playStatus != ConnectionResult.SERVICE_MISSING) &&
		       (playStatus != ConnectionResult.SERVICE_DISABLED) &&
		       (playStatus != ConnectionResult.SERVICE_INVALID);
	}
	
	@Override
	public MessageResult.Outcome getCachedToken() {
		boolean registrationValid = false;
		
		// A null outcome means no usable cached token, either because the service is unavailable
		// or because one of the checks failed.
		MessageResult.Outcome outcome = null;
		
		if (isServiceAvailable()) {
			// Assume no registration unless the pieces checkout.
			registrationValid = false;
			
			// Create the storage.
			ConfigStorage configStorage = new ConfigStorage(context);
			
			// Open the registration file.
			ConfigFile configFile = (ConfigFile)configStorage.getStorage("msg.gcm");
			
			// Get the registration token.
			String registrationToken = configFile.getString("reg_id", null);
			
	        // The checks run in order: token present, then account still on the device, then same
	        // app version. For example, a token stored under version code 41 is rejected after an
	        // update to 42.
	        if (registrationToken != null) {
	            // If the previous registered account isn't current, it's invalid.
	            if (isAccountRegistered(configFile)) {
	                // If the previous registration had a different application version, it's invalid.
	                if (hasCurrentAppVersion(configFile)) {
	                	registrationValid = true;
	                }
	            }
	        }
	        
	        // Is the registration valid?
	        if (registrationValid) {
	        	// Create the outcome.
	        	outcome = new MessageResult.Outcome("FCM", registrationToken);
	        }
		}
		
		return(outcome);
	}
	
	@Override
	public MessageResult.Outcome fetchToken() throws Exception {
		// Check if the GP service is available.
		if (!isServiceAvailable()) {
			throw new Exception("SERVICE_NOT_AVAILABLE");
		}
		// A token already saved by GoogleFCMMessageReceiver.onNewToken is reused without
		// contacting Firebase.
		String token = SettingsStore.getInstance(context).getFcmToken();
		if(TextUtils.isEmpty(token)) {
			// The listener runs later, after this method has returned. It saves the new token to
			// the settings store and then goes through onTokenReceived.
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener() {
				@Override
				public void onSuccess(Object o) {
					handleInstanceId((InstanceIdResult) o);
				}

				public void handleInstanceId(InstanceIdResult instanceIdResult) {
					String newToken = instanceIdResult.getToken();
					SettingsStore.getInstance(context).setFcmToken(newToken);
					onTokenReceived(newToken);
				}
			});
		} else {
			onTokenReceived(token);
		}
		if (Logger.isLoggable(logTag, 3)) {
			Logger.debug(logTag, "Google FCM token requested");
		}
		// token is the value read before any Firebase request. When the store was empty, the
		// outcome carries that empty or null value, and the new token arrives only through the
		// listener.
		MessageResult.Outcome outcome = new MessageResult.Outcome("FCM", token);
		return(outcome);
	}

	private void onTokenReceived(final String token) {
		if (Logger.isLoggable(logTag, 4)) {
			Logger.info(logTag, "Google FCM token received");
		}

		// The registration is written before the token is reported, so later getCachedToken calls
		// can accept it.
		storeRegistration(token);

		// Pass the token on in the background.
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// Send the token.
				MessagingManager msgMgr = new MessagingManager(context);
				// Runs on the background executor, so onTokenReceived returns before the token is
				// sent.
				msgMgr.reportToken("FCM", token);
			}
		});
	}

	@Override
	public void release() {
	}
	
    /**
     * Records the token together with the current product version code. On API levels up to
     * ICE_CREAM_SANDWICH_MR1, it also records the first Google account's name. It then commits the
     * edit.
     */
    private final void storeRegistration(String registrationToken) {
        // Create the storage.
        ConfigStorage configStorage = new ConfigStorage(context);
        
        // Open the registration file.
        ConfigFile configFile = (ConfigFile)configStorage.getStorage("msg.gcm");
        // Store the registration.
        ConfigFile.Editor configEdit = configFile.edit();
        configEdit.putString("reg_id", registrationToken);
        configEdit.putInt("reg_appVer", com.zenrivio.config.ProductConfig.getInt(context, "product_verCode"));

        // reg_email is written only on these API levels, which is where isAccountRegistered reads
        // it.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 >= Build.VERSION.SDK_INT) {
	        // Determine the primary account.
	        AccountManager acctMgr = AccountManager.get(context);
	        Account accounts[] = acctMgr.getAccountsByType("com.google");
	        // Store the account.
	        if (null != accounts && 0 < accounts.length) {
	        	configEdit.putString("reg_email", accounts[0].name);
	        }
        }
        
        configEdit.commit();
    }
    
    /**
     * A missing reg_appVer reads as 0, which fails unless the current version code is also 0.
     */
    private final boolean hasCurrentAppVersion(ConfigFile configFile) {
    	int registrationAppVer = configFile.getInt("reg_appVer", 0);
    	
    	int currentAppVer = com.zenrivio.config.ProductConfig.getInt(context, "product_verCode");
    	
    	return(registrationAppVer == currentAppVer);
    }
    
    private final boolean isAccountRegistered(ConfigFile configFile) {
    	boolean isAccountRegistered = false;
        
    	// Only builds up to ICS MR1 (except SDK "4.0.4") check the registered account
    	if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 < Build.VERSION.SDK_INT ||
    	    (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT && Build.VERSION.SDK.equals("4.0.4"))) {
            isAccountRegistered = true;
        } else {
        	// An empty or absent reg_email fails the check, so a registration stored while the
        	// device had no Google account is never accepted on these builds.
        	String registrationEmail = configFile.getString("reg_email", null);
        	
        	if (TextUtils.isEmpty(registrationEmail)) {
        		isAccountRegistered = false;
        	} else {
        		// Determine the primary account.
    	        AccountManager acctMgr = AccountManager.get(context);
    	        Account accounts[] = acctMgr.getAccountsByType("com.google");
    	        // Look for the registered account.
    	        if (null != accounts) {
    	        	// Names are compared ignoring case, and the first match ends the search.
    	        	for (Account account : accounts) {
    	        		if (registrationEmail.equalsIgnoreCase(account.name)) {
    	        			isAccountRegistered = true;
    	        			break;
    	        		}
    	        	}
    	        }
        	}
        }
        
        return(isAccountRegistered);
    }
}
