/*
 * Handles the PIN lifecycle: checking a typed PIN's format and hash against the stored permanent,
 * temporary and alternate temporary hashes, issuing six-digit temporary PINs with an expiry and
 * sending them by SMS, and asking the server to reset the PIN. SettingsStore holds the shared
 * state: createTempPin writes the temporary PIN and its expiry, and verifyPin and
 * isForgotPinSmsSent read them later. Helpers also mask PIN arguments in log text, map check
 * results to message strings, report network state and test the device's MCC against a fixed set.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.pinmanager.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class PINUtils {
	public enum PIN_CHECK { CORRECT_PIN, WRONG_PIN, FORMAT_ERROR, FORMAT_OK, TEMP_PIN_EXPIRED, TEMP_PIN_CORRECT, CORRECT_SMS_PIN }
	public enum PIN_CHANGE_REASON {CHANGE_FROM_LOCK, CHANGE_FROM_SETTINGS, CHANGE_UNKOWN}
	
	/**
	 * Built on the first call to isLegalRequirementMcc that gets past the config flag, then reused
	 * for the rest of the process.
	 */
	private static Set<String> legalMccs = null;
	
	public static String createTempPin(Context context) {
		Date date = Calendar.getInstance().getTime();
		long currentDate = date.getTime();
		String tempPin = generatePinFromSeed(currentDate);
		SettingsStore settings = SettingsStore.getInstance(context);
		// The expiry is an absolute time in epoch milliseconds; with a validity period of 600000
		// it lands ten minutes after now.
		settings.setTempPin(tempPin, currentDate + ConfigManager.getInstance(context).getLongConfig(
									ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD));
		return tempPin;
	}
	
	public static void emailResetPin(Context context) {
		Logger.debug("PINUtils", "emailResetPin()");
		Command cmd = CommandManager.getInstance(context).createCommand("RESETPASSWORD");
		SettingsStore settings = SettingsStore.getInstance(context);
		// The phone number goes in the "ph" field only when it is not set to be skipped and is
		// non-empty; otherwise the command is sent without it.
		if(! settings.skipPhoneNumber() && (!TextUtils.isEmpty(settings.getPhoneNumber())))
		    cmd.putField("ph", settings.getPhoneNumber());
		CommandManager.getInstance(context).sendCommand(cmd, null);
	}
	
	public static PIN_CHECK verifyPin(String pin) {
        // validate the PIN
		PIN_CHECK formatCheck = validatePinFormat(pin);
        if (formatCheck != PIN_CHECK.FORMAT_OK) 
            return formatCheck;
        SettingsStore settings = SettingsStore.getInstance((Context) null);
        String sha1 = HashUtils.hash(pin);
        // Checks run in a fixed order: permanent PIN, then temporary PIN with its expiry, then
        // alternate temporary PIN. The first hash that matches decides the result.
        if (sha1.compareTo(settings.getPinHash()) == 0)
            return PIN_CHECK.CORRECT_PIN;
        if (sha1.compareTo(settings.getTempPinHash()) == 0) {
        	long expiryDate = settings.getTempPinExpiry();
        	// The temporary PIN counts only while its stored expiry is strictly later than now.
        	if (expiryDate > Calendar.getInstance().getTime().getTime())
        		return PIN_CHECK.TEMP_PIN_CORRECT;
        	else
        		return PIN_CHECK.TEMP_PIN_EXPIRED;
        }
        // This hash is accepted without any expiry check.
        if (sha1.compareTo(settings.getAlternateTempPinHash()) == 0) 
            return PIN_CHECK.TEMP_PIN_CORRECT;
        
        return PIN_CHECK.WRONG_PIN;
	}
	
	public static PIN_CHECK validatePinFormat(String pin) {
		// A null or non-numeric input makes parseInt throw, which returns FORMAT_ERROR; for
		// example "12a456" gives FORMAT_ERROR.
		try {
			Integer.parseInt(pin);
		} catch(Exception e) {
			return PIN_CHECK.FORMAT_ERROR;
		}
		// A numeric input of the wrong length is reported as WRONG_PIN, not FORMAT_ERROR, so
		// "12345" gives WRONG_PIN.
		if(pin.length() != 6)
			return PIN_CHECK.WRONG_PIN;
		
		return PIN_CHECK.FORMAT_OK;
	}
	
	private static String generatePinFromSeed(long seed) {
		// Each of the six digits comes from SecureRandom as a value from 0 to 9, so leading zeros
		// are kept in the string.
		Random rand = new SecureRandom();
		String bytes = "";
		final int KLen = 6;
		for (int i = 0; i < KLen; ++i)
			bytes += rand.nextInt(10);
		return bytes;
	}
	
	public static int getPinErrorResId(PIN_CHECK check) {
		switch(check) {
		case WRONG_PIN:
			 return R.string.ws_pin_incorrect_msg;
		case FORMAT_ERROR:
			return R.string.ws_pin_format_error_msg;
		case TEMP_PIN_EXPIRED:
			return R.string.ws_pin_temp_expired_msg;
		}
		// Any other result, such as CORRECT_PIN or FORMAT_OK, has no message and returns -1.
		return -1;
	}
	
	public static String generateRandomPin() {
		return generateRandomDigits(6);
	}
	
	private static String generateRandomDigits(int count) {
		String digits = "";
		Random rand = new SecureRandom();
		for(int i =0; i < count; i++) {
			digits += rand.nextInt(10);
		}
		return digits;
	}
	
	public static String maskPinArguments(String inMessage){
		String message = inMessage;
		// Only the first "-p " and the first "-pw " are masked. The value runs up to the next
		// space or the end of the text, so "login -p 1234 -u x" becomes "login -p ****** -u x".
		// "-pw" does not match "-p " because the next character is "w".
		int index = message.indexOf("-p ");
		if(index != -1)
		{
			int end_index = message.indexOf(" ", index  +3);
			if(end_index == -1)
				end_index = message.length();
			message = message.substring(0,index  +3) + "******" + message.substring(end_index);
		}

		index = message.indexOf("-pw ", 0);
		if(index != -1)
		{
			int end_index = message.indexOf(" ", index  +4);
			if(end_index == -1)
				end_index = message.length();
			message = message.substring(0,index  +4) + "******" + message.substring(end_index);
		}
		return message;
	}

	public static boolean sendTempPinSms(Context context) {
		String number = CommonPhoneUtils.getPhoneNumber(context);
		// A temporary PIN is created and stored only when an SMS can actually be sent to a number
		// longer than two characters.
		if (CommonPhoneUtils.canSendSms(context) && number !=null && number.length() > 2){
			String contactNo = SettingsStore.getInstance(context).getContactNumber();
            
			String tempPin = PINUtils.createTempPin(context);
			String smsBody = "";
			// Integer division turns the millisecond period into whole minutes, so 900000 becomes
			// "15".
			String validityMinutes = ConfigManager.getInstance(context).getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)/ 60000L + "";
	        String userName = SettingsStore.getInstance(context).getUserName();
	        
			if(TextUtils.isEmpty(userName)) {
				smsBody = context.getResources().getString(R.string.ws_pin_temp_send_sms_body);
				// Placeholders are filled in order as contact number, minutes, PIN. The named
				// variant below puts the user name first.
				smsBody = StringFormatter.format(smsBody, new String[] {contactNo, validityMinutes , tempPin});
			} else {
				smsBody = context.getResources().getString(R.string.ws_pin_temp_send_sms_name_body);
				smsBody = StringFormatter.format(smsBody, new String[] {userName, contactNo, validityMinutes , tempPin});
			}
			
			CommonPhoneUtils.sendSms(context, smsBody);
			return true;
		}else
			return false;
	}
	
	
	public static NetworkInfo.State getNetworkState(Context context) {
		ConnectivityManager conMngr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMngr.getActiveNetworkInfo();
		NetworkInfo.State state = null;
		// If there is no active network, the state is reported as DISCONNECTED instead of null.
		if(ni != null)
			state = ni.getState();
		else
			state = NetworkInfo.State.DISCONNECTED;
		if(Logger.isLoggable("PINUtils", Log.DEBUG))
			Logger.info("PINUtils", "Network State - "+state);
		return state;
	}
	
	public static boolean isLegalRequirementMcc(Context _context) {
	    // When the flag is off, this returns false without building the set or reading the MCC.
	    if(!ConfigManager.getInstance(_context).getBoolConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG))
			return false;
	    if(legalMccs == null) {
	        legalMccs = new HashSet<String>();
	        legalMccs.add("274");
	        legalMccs.add("244");
	        legalMccs.add("272");
	        legalMccs.add("238");
	        legalMccs.add("204");
	        legalMccs.add("270");
	        legalMccs.add("268");
	        legalMccs.add("647");
	        legalMccs.add("288");
	        legalMccs.add("290");
	        legalMccs.add("362");
	        legalMccs.add("363");
	        legalMccs.add("234");
	        legalMccs.add("208");
	        legalMccs.add("742");
	        legalMccs.add("547");
	        legalMccs.add("340");
	        legalMccs.add("340");
	        legalMccs.add("546");
	        legalMccs.add("647");
	        legalMccs.add("308");
	        legalMccs.add("543");
	        legalMccs.add("202");
	        legalMccs.add("230");
	        legalMccs.add("246");
	        legalMccs.add("278");
	        legalMccs.add("293");
	        legalMccs.add("284");
	        legalMccs.add("242");
	        legalMccs.add("240");
	        legalMccs.add("235");
	        legalMccs.add("262");
	        legalMccs.add("206");
	        legalMccs.add("232");
	        legalMccs.add("214");
	        legalMccs.add("222");
	        legalMccs.add("295");
	        legalMccs.add("248");
	        legalMccs.add("247");
	        legalMccs.add("216");
	        legalMccs.add("260");
	        legalMccs.add("231");
	        legalMccs.add("226");
	        legalMccs.add("228");
	        legalMccs.add("505");
	        legalMccs.add("219");
	        legalMccs.add("655");
	        legalMccs.add("276");
	    }
	    
	    String mcc = CommonPhoneUtils.getMCC(_context);
		return legalMccs.contains(mcc);
   	}

	/** A temporary PIN was sent and is still valid. */
	public static boolean isForgotPinSmsSent(Context context) {
		// Reads the same expiry that createTempPin stores, so it turns false once that time has
		// passed.
		return SettingsStore.getInstance(context).getTempPinExpiry() > System.currentTimeMillis();
	}
}
