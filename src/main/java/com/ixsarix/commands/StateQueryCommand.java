/*
 * Handles the state-query command exchanged with the server: populate() fills the outgoing
 * request, and execute() applies the fields of the reply to local storage. The reply is read with
 * getParameter per Keys entry and written into settings, ConfigManager, RegistrationStorage,
 * dynamic branding and analytics user attributes. Execution goes top to bottom in a fixed order.
 * The license type and payment type gathered along the way feed a later analytics step. After the
 * subscription enums, LicenseManager is refreshed, and for license types 3 and 4 the SIM state is
 * checked and buddies may be notified.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvavo.csp.CSPUtility;
import com.elmetor.analytics.api.Track;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerImpl;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.ProductLicenseUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.BuddyFlowStorage;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.AccountUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The <code>StateQueryCommand</code> class represents the command that can be
 * used to get the current state of the application from the server.
 */
public class StateQueryCommand extends WSBaseCommand
{
	/**
	 * Enums for keys used for the <code>StateQueryCommand</code> arguments.
	 */
	public enum Keys
	{
        /**
         * SIM Serial Key
         */
        s,

        /**
         * Client version
         */
        ver,
		/**
		 * MP Server
		 */
		mp,
		/**
		 * Device model
		 */
		m,
		/**
		 * Glocation SBA coords
		 */
		ga,
		/**
		 * Glocation SBE coords
		 */
		ge,
		/**
		 * Last old location
		 */
		gb,
		/**
		 * Location timestamp
		 */
		gs,
		/**
		 * Enrollment Server
		 */
		e,
		/**
		 * Branding Id
		 */
		b,
		/**
		 * Forced SIM
		 */
		f,
		/**
		 * Debug logging on or off
		 */
		d,
        /**
         * Encryption key
         */
        k,
        /**
         * Encryption key ID
         */
        ki,
        /**
         * Partner ID
         */
        p,
        al,
		/**
		 * License Type
		 */
		lt,
		/**
		 * License validity
		 */
		sl,
		/**
		 * Set State Sync Flag
		 */
		st,
		/**
		 * To determine if Buddy Flow is blocked
		 */
		il,
		/**
		 * Buddy Number
		 */
		pn,
		/**
		 * Payment type
		 */
		payt,
		/**
		 * User changed subscription modules
		 */
		ucs,
		/**
		 * Inavlid command error
		 */
		err,
		/**
		 * Subscription end time
		 */
		se,
        /**
         * Branding id requested by client
         */
        bid,
	    /**
	     * License quantity and limit
	     */
	    lic,
        /**
         * reason for enabling payment user to set encryption key and key ID
         */
        rpk,

        /**
         * Enterprise Product Key.
         */
        epk,

		/**
		 * Subscription quantity assigned to customer.
		 */
		as;
    }

	/**
	 * Factory object that is used to create the command from string. Requires
	 * context and command string.
	 */
    public static final FactoryAware FACTORY = new FactoryAware() {

		@Override
		public Command newInstance(Context context, String cmd) {
			return new StateQueryCommand(cmd, context);
		}
	};

	/**
	 * Constructs a new <code>StateQueryCommand</code> from a command string.
	 * @param cmd the command string.
	 * @param context The context of the intializing module.
	 */
	protected StateQueryCommand(String cmd, Context context) {
		// Builds the command from the raw command string, then calls setEnabled(false) on the new
		// instance.
		super(cmd, context);
		setEnabled(false);
	}

	/**
	 * @see com.ixsarix.commands.WSBaseCommand#execute()
	 */
	@Override
	public void execute() {

		// If an err field is present at all, even an empty one, execute() returns before any other
		// field is applied.
		String strVal = getParameter(Keys.err.toString());
		if(strVal != null)
		{
			return;
		}
    	strVal = getParameter(Keys.d.toString());
    	if( strVal != null)
    	{
    		// the debug logging flag is read but not applied
    		if(strVal.equals("1"))
    			;
    		else
    			;
    	}
    	// An empty or missing mp is ignored. The e and b fields below only check for null, so an
    	// empty string for them is still stored.
    	strVal = getParameter(Keys.mp.toString());
    	if (! TextUtils.isEmpty(strVal))
    	{
    		settings.setMpServer(strVal);
    	}
    	strVal = getParameter(Keys.e.toString());
    	if ((strVal != null)) {
    		// The host check uses a lowercased, trimmed copy, but the raw string as received is
    		// what gets stored. A host ending in notset.ixsarix.com is never stored.
    		String lStrVal = strVal.toLowerCase().trim();
    		if (!lStrVal.endsWith("notset.ixsarix.com")) {
    			settings.setEnrollmentServer(strVal);
    		}
    	}
    	strVal = getParameter(Keys.b.toString());
    	if ((strVal != null))
    	{
    		settings.setBranding(strVal);
    	}

		   //accepting the encryption key
        ConfigManager configManager = ConfigManager.getInstance(context);
	       // A rejected encryption key is logged and execution goes on, so the key ID below is
	       // still applied.
	       strVal = getParameter(Keys.k.toString());
            if ((strVal != null)) {
                try {
                    configManager.setConfig(ConfigManager.Configuration.ENC_KEY, strVal);
                } catch (UseConfigSpecificMethod e) {
                    Logger.e("StateQuery", "", e);
                }
	        }
    	
		    //accepting the encryption key ID
	       strVal = getParameter(Keys.ki.toString());
            if ((strVal != null)) {
                try {
                    configManager.setConfig(ConfigManager.Configuration.ENC_KEY_ID, strVal);
                } catch (UseConfigSpecificMethod e) {
                    Logger.e("StateQuery", "", e);
                }
	        }
        
        strVal = getParameter(Keys.p.toString());
        if (!TextUtils.isEmpty(strVal)) {
            settings.setPartnerId(strVal);
        }

		// Only the value "1" acts here, calling updateBuddyFlow(context, false). Any other value
		// leaves the buddy-flow state as it was.
		strVal = getParameter(Keys.il.toString());
		if(strVal != null)
		{
			if(strVal.equals("1"))
				BuddyFlowHelper.updateBuddyFlow(context, false);
		}

		// The forced-SIM branch only reads the limit and count configs and writes debug logs.
		// Nothing is stored or sent from it.
		strVal = getParameter(Keys.f.toString());
		if((strVal != null) && strVal.equals("1"))
		{
			Logger.d("StateQuery", "IT IS  A FORCED AUTHSIM");
			int forcedAuthSIMLimit =
					configManager.getIntConfig(ConfigManager
							.Configuration.FORCED_AUTHSIM_LIMIT);
			int forcedAuthSIMCount = 
				configManager.getIntConfig(ConfigManager
						.Configuration.FORCED_AUTHSIM_COUNT);
			if(Logger.isLoggable("StateQuery", Log.DEBUG))
			{
				Logger.d("StateQuery"," forcedAuthSIMLimit= " 
						        + forcedAuthSIMLimit +
					" forcedAuthSIMCount" + " = " + forcedAuthSIMCount);
			}
			
			if(((direction == Command.Direction.INCOMING_FROM_SERVER) 
					&& (WSFeatureConfig.ETrack_SIM.isEnabled(context)) && (forcedAuthSIMCount < forcedAuthSIMLimit)))
			{

				if (Logger.isLoggable("StateQuery", Log.DEBUG)){
					Logger.d("StateQuery", "Not Sending Auth SIM after Target SDK 29 changes!");
				}
			}
		}
		// The enrollment key is stored in RegistrationStorage before
		// CSPUtility.invokeSetEnrollmentData is called, and is then recorded as an analytics user
		// attribute.
		strVal = getParameter(Keys.epk.toString());
		if ((strVal != null)) {
			if (!TextUtils.isEmpty(strVal)) {
				RegistrationStorage.getInstance(context).setEnrollmentKey(strVal);
				Logger.i("StateQuery", "Calling setEnrollmentData.");
				CSPUtility.invokeSetEnrollmentData(this.context);

				Track.userAttribute().dataSet("DefaultDataSet")
						.add("Product_ProductKey", strVal)
						.finish();
			}
		}
        
		// Confirm State Change
		strVal = getParameter(Keys.st.toString());
		// Any st value, including an empty string, marks the state as synced.
		if ((strVal != null)) {
			settings.setStateSynced(true);
		}

		// Accept phone number
		strVal = getParameter(Keys.pn.toString());
		if (strVal != null) {
			settings.setPhoneNumber(strVal);
		}
		// These locals stay at 0 and "" unless the payment branch and the payt field set them, and
		// the analytics step further down needs all three to be set.
		int subsc_length =0;
		String user_att_payt="";
		String user_att_lt="";
		// License fields are only read when PAYMENT_ENABLED is true. The branding id is resolved
		// in order: a non-empty bid from the reply is saved as MMS_BRANDING_ID; otherwise the
		// stored MMS_BRANDING_ID is used; if that is empty, MMS_BRANDING_ID_BASIC is used and
		// saved as MMS_BRANDING_ID.
		if(ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
			// Accepting the License Type
			String bid = getParameter(Keys.bid.toString());
			strVal = getParameter(Keys.lt.toString());
			Logger.d("StateQuery", "Current Server License Type = " + strVal);
			try {
			    Logger.d("StateQuery", "Current bid = " + bid);
                if (!TextUtils.isEmpty(bid)) {
                    ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.MMS_BRANDING_ID, bid);
                } else {
                    bid = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.MMS_BRANDING_ID);
                    Logger.d("StateQuery", "MMS_BRANDING_ID = " + bid);
                    if (TextUtils.isEmpty(bid)) {
                        bid = ConfigManager.getInstance(context)
                                .getStringConfig(ConfigManager.Configuration.MMS_BRANDING_ID_BASIC);
                        Logger.d("StateQuery", "BASIC MMS_BRANDING_ID = " + bid);
                        if (!TextUtils.isEmpty(bid)) {
                            ConfigManager.getInstance(context)
                                    .setConfig(ConfigManager.Configuration.MMS_BRANDING_ID, bid);
                        }
                    }
                }
            } catch(Exception e) {

            }
            Logger.d("StateQuery", "bid to set = " + bid);
            // the basic branding id maps to license type 2
            if(!TextUtils.isEmpty(bid) && bid.equalsIgnoreCase(ConfigManager.getInstance(context)
                   .getStringConfig(ConfigManager.Configuration.MMS_BRANDING_ID_BASIC))) {
                // This replaces the lt sent by the server, and it also applies when lt was absent,
                // which lets the license block below run.
                strVal = String.valueOf(2);
            }
            
			if (strVal != null) {
				user_att_lt = strVal;
				// Accepting the License valid time
				strVal = getParameter(Keys.sl.toString());
				// License info is written only when both a license type and sl are present. The
				// previous purchase time is read before setLicenseInfo is called.
				if (strVal != null) {
					long previousStartTime = settings.getLastPurchaseTime();
					if(Logger.isLoggable("StateQuery", Log.DEBUG))
						Logger.d("StateQuery", "user_attribute subscription type " + user_att_lt);
					try {
						long subscLengthMillis =
								SettingsStore.getInstance(context)
								.getSubscriptionLengthMillis(true);
						if (subscLengthMillis > 0L) {
							// Whole days are rounded down, then one is added. Exactly 30 days
							// (2,592,000,000 ms) gives 31, and 29.5 days gives 30. A zero or
							// negative length gives 0, which later turns off the analytics step.
							subsc_length = (int)(subscLengthMillis/(1000L*60*60*24))+1;
						} else {
							subsc_length = 0;
						}
						if(Logger.isLoggable("StateQuery", Log.DEBUG))
							Logger.d("StateQuery", "subsc length " + subsc_length);

						// The end date is built only for the debug log. Nothing is stored from it.
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.DATE, subsc_length);
						String daydate = sdf.format(calendar.getTime());
						if(Logger.isLoggable("StateQuery", Log.DEBUG))
							Logger.d("StateQuery", "user_attribute subsc till " + daydate);
					}catch(Exception e){
						if(Logger.isLoggable("StateQuery", Log.ERROR))
							Logger.e("StateQuery", e.getMessage(), e);
					}
					// se is in seconds and is multiplied by 1000 to get milliseconds, so se=100
					// becomes 100000.
					ConfigManager.getInstance(context).setLicenseInfo(user_att_lt, Long.parseLong
							(getField(Keys.se.toString())) * 1000L, previousStartTime, false);
				}
			}
		}

		// payt is handled whether or not payment is enabled. It is stored as LAST_PAYMENT_TYPE and
		// kept for the analytics step.
		strVal = getParameter(Keys.payt.toString());
		if(strVal != null) {
			user_att_payt = strVal;
			try{
				ConfigManager.getInstance(context).setConfig
				(ConfigManager.Configuration.LAST_PAYMENT_TYPE, strVal);
				if(Logger.isLoggable("StateQuery", Log.DEBUG))
					Logger.d("StateQuery", "user_attribute payt " + user_att_payt);	
			} catch(Exception e) {
				Logger.e("StateQuery", "", e);
			}
		}

		
		// Subscription attributes are sent only when all three values were filled in above. With
		// payment disabled, user_att_lt stays empty and nothing is sent.
		if(subsc_length>0 && !TextUtils.isEmpty(user_att_payt) && !TextUtils.isEmpty(user_att_lt)){
			Track.userAttribute()
					.dataSet("DefaultDataSet")
					.add("Product_Subscription_Length", String.valueOf(subsc_length))
					.add("Product_License", ProductLicenseUtils.getProductLicense(context))
					.add("Product_Purchase_Method", user_att_payt)
					.finish();
		}

        strVal = getParameter(Keys.ucs.toString());
        if(strVal != null) {
            // ucs holds four comma-separated integers in the order free, trial, paid, display.
            // "1,2,3,4" sets all four. "1,2" stores free and trial, then nextToken throws
            // NoSuchElementException, which is logged, and paid and display are left unchanged.
            StringTokenizer tokenizer = new StringTokenizer(strVal, ",");
            try {
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_FREE_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_TRIAL_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_PAID_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_DISPLAY_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
            } catch (NumberFormatException e) {
                Logger.e("StateQuery","Error in parsing mss enums", e);
            } catch (NoSuchElementException nse) {
                Logger.e("StateQuery","Error in parsing mss enums", nse);
            }
        }
        // Runs on every reply that gets past the err check, after all the license and enum configs
        // above have been written.
        new LicenseManager(context).refresh();

		// Check the SIM state and notify buddies if an unsafe SIM is inserted
		DataStorage ds = DataStorage.getInstance(context);
		int newLicType = configManager.getIntConfig(
				ConfigManager.Configuration.LICENSE_TYPE);
		if (Logger.isLoggable("StateQuery", Log.DEBUG)) {
			Logger.d("StateQuery", "newLicType " + newLicType);
		}
		
		// The SIM check runs only for license types 3 and 4. Each flag combines a DataStorage
		// setting with its feature switch, except msgNotifyFlag, which reads the storage setting
		// alone.
		if(((newLicType == 3) || 
				(newLicType == 4))){
		
			try {
				CommonPhoneUtils.SimState simState = CommonPhoneUtils.getCurrentIMSIStateOnBoot(context, false, true);
				boolean msgNotifyFlag = ds.isLockMessageEnabled();
				boolean lockFlag = ds.isLockEnabled() && WSFeatureConfig.ELock_Device.isEnabled(context);
				boolean notifyFlag = ds.isLocationEnabled() && WSFeatureConfig.ETrack_Location.isEnabled(context);
				boolean buddyFlag = ds.isLockAlertEnabled() && WSFeatureConfig.ELock_Device.isEnabled(context);
				ds.refreshSimState();
				WSFeatureConfig.ELock_Device.isEnabled(context);
				boolean simFlag = WSFeatureConfig.ETrack_SIM.isEnabled(context);
				if (simState == CommonPhoneUtils.SimState.UNSAFE_DIF) {
					if(ds.isSimNotifyPending()) {
				        long now = System.currentTimeMillis();
				        // The unsafe-SIM time is recorded only when none is stored (0), so later
				        // queries keep the time of first detection.
				        if(ds.getUnsafeSimTime() == 0) {
				            ds.setUnsafeSimTime(now);
				        }
						if (Logger.isLoggable("StateQuery", Log.DEBUG)) {
							Logger.d("StateQuery", "Unsafe sim inserted, now = " + now);
							Logger.d("StateQuery", "Notify SIM state = " + simFlag);
						}
						// This runs only when a SIM of state UNSAFE_DIF is present and a SIM
						// notification is still pending in storage.
						notifyBuddies(context,lockFlag, notifyFlag, buddyFlag, msgNotifyFlag, 4, simFlag);
					}

				} else if (Logger.isLoggable("StateQuery", Log.DEBUG)) {
					Logger.d("StateQuery","simState " + simState);
				}

			}catch(Exception e){
				Logger.e("StateQuery","getCurrentApplicationEnum :: error in fetching enum",e);
			}
		}

        // The branding id is read again here and applied through dynamic branding whether or not
        // payment is enabled.
        String bid = getParameter(Keys.bid.toString());
        if (!TextUtils.isEmpty(bid)) {
            DynamicBrandingManager dbsInstance = new DynamicBrandingManagerImpl(context);
            dbsInstance.setBrandingId(bid);
            dbsInstance.applyBranding(null);
        }

        // Accept finer license quantity and time info
        strVal = getParameter(Keys.lic.toString());
        if (! TextUtils.isEmpty(strVal)) {
            // lic must be exactly "quantity,limit". "5,10" stores quantity 5 and limit 10, while
            // "5" or "5,10,15" is ignored.
            String[] licInfo = strVal.split(",");
            if (licInfo.length == 2) {
                if (Logger.isLoggable("StateQuery", Log.DEBUG)) {
                    Logger.d("StateQuery", "license qty " + licInfo[0]);
                    
                }
                settings.setLicenseQuantity(licInfo[0]);
                settings.setLicenseLimit(licInfo[1]);
            }
        }

        // Accept Subscription Quantity assigned to account
        strVal = getParameter(Keys.as.toString());
        if (! TextUtils.isEmpty(strVal)) {
            // A value that is not an integer is logged and stored as 0. For example, "abc" results
            // in setAccountSubscription(0).
            int subsc = 0;
            try {
                subsc = Integer.parseInt(strVal);
            } catch (NumberFormatException e) {
                if(Logger.isLoggable("StateQuery", Log.ERROR))
                    Logger.e("StateQuery","Account Subscription is not integer value " + 
                                "strVal = "+ strVal);
            }
            settings.setAccountSubscription(subsc);
        }
	}//end of execute

	/**
	 * Method to Notify Buddies about changes in Lock state
	 * or message
	 * @param context
	 * Each value shows whether the enable setting has changed
	 */
	private void notifyBuddies(Context context,boolean lockFlag, boolean notifyFlag,
			boolean buddyFlag, boolean msgNotifyFlag, int simState, boolean simFlag) {
		// No buddy message is sent when the configuration is free. Otherwise, the unsafe-SIM SMS
		// and the buddy notification are each gated separately on buddy flow not being blocked.
		DataStorage ds = DataStorage.getInstance(context);
		if (ConfigManager.getInstance(context).isFree()) {
			return;
		}
		
		String buddyNum = null;
		
		if(buddyFlag) {
			if(!msgNotifyFlag){
				String msg = ds.getLockMessage();
				buddyNum = ds.getBuddyNumber(true, true);
				if(buddyNum.equals("")){
					buddyNum = SettingsStore.getInstance(this.context).getBrandingId();
					if (TextUtils.isEmpty(buddyNum)) {
						buddyNum = AccountUtils.getAccountName(this.context);
					}
				}else{
					msg = this.context.getResources().getString(R.string.ws_def_lock_msg_buddy);
				}
				
				String[] dnums = new String[1];
				dnums[0] = buddyNum;
				msg = StringFormatter.format(msg, dnums);
			}
     	}

		// The SMS is sent only when unsafe-SIM SMS is enabled. Its text is formatted with the
		// SIM-notify number, or with the default number if that one is empty.
		if(simFlag) {
			// check if Buddy flow blocked or Unsafe SMS disabled
		    if (!BuddyFlowStorage.isBuddyFlowBlocked(this.context) 
		    		&& ConfigManager.getInstance(this.context).isUnsafeSimSmsEnabled()) {
			
			    String msg = context.getResources().getString(R.string.ws_unsafe_sim_sms_body);
		        String sNum = ds.getSimNotifyNumber();
		        if (sNum.length() == 0) {
		        	sNum = ds.getDefaultNumber();
		        }
		        // format msg with sNum as buddy number
		        String[] dnums = new String[1];
		        dnums[0] = sNum;
		        msg = StringFormatter.format(msg, dnums);
		        CommonPhoneUtils.sendMessageToBuddies(context.getApplicationContext(), msg);
		        Logger.d("StateQuery","Sending notification to buddies");
		    }
		}
		
		if (notifyFlag) {
			// check if Buddy flow blocked
		    if (!BuddyFlowStorage.isBuddyFlowBlocked(context)) {
                // This is sent only when notifyFlag is set, meaning location is enabled in storage
                // and the track-location feature is on.
                BuddyFlowHelper.sendBuddyNotification(context.getApplicationContext());
            }
		}
		
		Logger.d("StateQuery", "Buddy notification done.");
	}

	/**
	 * @see com.ixsarix.commands.WSBaseCommand#getExtraParams()
	 */
	@Override
	protected String getExtraParams() {
		return null;
	}


	/**
	 * @see com.ixsarix.commands.WSBaseCommand#populate()
	 */
	@Override
	public void populate() {
		// The version and device type are always sent. The IMSI goes out as s only when it is
		// longer than 11 characters, so a 15-digit IMSI is sent and a short or null one is left
		// out.
		String strVal = CommonPhoneUtils.getIMSI(context);
		putParameter(Keys.ver.toString().toLowerCase(), CommonPhoneUtils.getProductVersion(context));
		if(strVal != null && strVal.length() > 11)
			putParameter(Keys.s.toString().toLowerCase(),strVal);
    	putParameter(Keys.m.toString().toLowerCase(), ConfigManager.getInstance(context).getDeviceTypeId());
    	/**
		 * Send the rpk as 1 if the Registration Key is not available.
		 */
		String regKey = RegistrationStorage.getInstance(context).getRegistrationKey();
    	// rpk=1 is added only when no registration key is stored, so its absence means a key
    	// exists.
    	if(TextUtils.isEmpty(regKey))
			putParameter(Keys.rpk.toString().toLowerCase(), "1");

	}
}
