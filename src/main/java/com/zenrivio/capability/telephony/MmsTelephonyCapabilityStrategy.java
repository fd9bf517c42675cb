/*
 * Works out a subscriber identifier for the SMS/MMS line from a collection of telephony
 * capabilities, and the Android version decides how the lookup is done. For a given SIM slot it
 * takes the subscriber id from the first active TelephonyCapability, swaps it out when the SIM is
 * absent, then extends short values with part of the SIM serial number. Short-value handling
 * depends on a flag kept in SettingsStore: once a value of normal length has been seen, later
 * short values are dropped to an empty string. The context passed to the constructor supplies that
 * store.
 */
package com.zenrivio.capability.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.capability.Capability;
import com.zenrivio.capability.telephony.provider.TelephonyCapabilityProvider;
import com.zenrivio.utils.ReflectionUtils;
import com.zenrivio.wsstorage.SettingsStore;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * The telephony strategy for MMS feature
 *
 */
public class MmsTelephonyCapabilityStrategy extends TelephonyCapabilityStrategy {
    /**
     * Used only to reach SettingsStore in fixShortImsi; both constructors set it.
     */
    private Context context = null;

    /**
     * Constructor
     * @param context The context
     */
    public MmsTelephonyCapabilityStrategy(Context context) {
    	this.context = context;
    }

    /**
     * Constructor
     * @param context The context
     * @param attrs The attribute set
     */
    public MmsTelephonyCapabilityStrategy(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
    }

    /*  (non-Javadoc)
     * @see com.zenrivio.capability.telephony.TelephonyCapabilityStrategy#getPhoneNumber(java.util.Collection)
     */
    @Override
    public String getPhoneNumber(Collection<Capability> capabilities) {
    	// No capabilities gives an empty string here, while getPhoneNumberForSlot returns null for
    	// the same input.
    	if (capabilities == null || capabilities.size() == 0)
    		return "";

    	// Up to Lollipop the inherited default lookup is used unchanged.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
    		return getDefaultPhoneNumber(capabilities);
    		
    	// Above Lollipop and below O, the default SMS subscription is found by reflection and
    	// mapped to its SIM slot, and getPhoneNumberForSlot then works on that slot. Any exception
    	// from either call is logged and gives an empty string.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
    		try {
    			int subId = (Integer)ReflectionUtils.invokeStaticMethod(SmsManager.class, "getDefaultSmsSubscriptionId", null,
    	    			new Object[] {});
    			int slotId = (Integer)ReflectionUtils.invokeStaticMethodByClassName("android.telephony.SubscriptionManager", "getSlotId",
    					new Class[] {int.class}, new Object[] {subId});
    			return getPhoneNumberForSlot(capabilities, slotId);
    		} catch (Exception ex) {
    			Logger.error("MmsTelephonyCapabilityStrategy", "getDefaultSmsSubscriptionId", ex);
    		}
    		return "";
    	}

    	// From O onward the first capability that is a TelephonyCapabilityProvider answers
    	// directly through the TelephonyCapability interface.
    	for (Capability capability : capabilities) {
    		if (capability instanceof TelephonyCapabilityProvider) {
    			return ((TelephonyCapability)capability).getPhoneNumber();
    		}
    	}
    	return "";
    }

    /*
     *  (non-Javadoc)
     * @see com.zenrivio.capability.telephony.TelephonyCapabilityStrategy#getPhoneNumberForSlot(java.util.Collection, int)
     */
    @Override
    public String getPhoneNumberForSlot(Collection<Capability> capabilities, int slotIndex) {
        if (capabilities == null || capabilities.size() == 0)
            return null;

    	// Starts empty, so the method ends with an empty string when no capability is active.
    	String line1 = "";
    	for (Capability capability : capabilities) {
            if(!isTelephonyActive(capability)) {
				continue;
			}

            // A slot index of -1 asks for the default subscriber id instead of a slot-specific
            // one, and only the first active capability is asked.
            line1 = (-1 == slotIndex) ? ((TelephonyCapability) capability).getSubscriberId() : ((TelephonyCapability) capability).getSubscriberIdForSlot(slotIndex);
			break;
		}

    	if (!TextUtils.isEmpty(line1)) {
           String imsi = resolvePhoneNumber(getPhoneType(capabilities, slotIndex), getSimState(capabilities, slotIndex), getLine1Number(capabilities, slotIndex), line1, capabilities, slotIndex);
            // "0" marks an absent SIM on a non-CDMA phone and is returned as is. It skips the
            // short-value repair, which would otherwise count its single character as a
            // normal-length value and record that in the store.
            if ("0".equals(imsi)) {                    
               return imsi;
            } else {
                imsi = fixShortImsi(context, imsi, capabilities, slotIndex);
                return (imsi == null ? "" : imsi);
            }
    	}
    	// An empty or null id from the capability comes back as an empty string.
    	return (line1 == null ? "" : line1);
    }

    /**
     * Check if the telephony instance is active by checking
     * 
     * @param capability The telephony instance
     * @return <code>true</code>If the provider is alive
     */
    private static boolean isTelephonyActive(Capability capability) {
		// Only TelephonyCapability instances that report isSupported count as active, so the casts
		// in the loops that call this only ever meet that type.
		boolean isActiveSubObject = false;
    	if ((capability instanceof TelephonyCapability)) {
    		isActiveSubObject = capability.isSupported();    		
    	}
		return isActiveSubObject;
	}
	/**
	 * Resolves the IMSI value
	 * @param phoneType 
	 * @param simState 
	 * @param line1Num
	 * @param imsi
	 * @param capabilities 
	 * @return the resolved IMSI
	 */
	private static String resolvePhoneNumber(int phoneType, int simState, String line1Num, String imsi, Collection<Capability> capabilities, int slotIndex) {
		// With the SIM absent, a CDMA phone keeps its IMSI (an empty one is built from
		// ro.cdma.home.operator.numeric and the line 1 number); any other phone gets "0"
		if (simState != TelephonyManager.SIM_STATE_ABSENT)
			return imsi;
		if ((phoneType == TelephonyManager.PHONE_TYPE_CDMA)
				&& (imsi != null)) {
			imsi = imsi.trim();

			if (Logger.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
				Logger.debug("MmsTelephonyCapabilityStrategy", "line1Num - " + line1Num);
			}

			if (imsi.length() == 0) {
				String cdmaHomeProp = getCdmaOperatorNumeric();
				imsi = cdmaHomeProp;
				if ((cdmaHomeProp != null) && (line1Num != null)) {
					imsi = cdmaHomeProp + line1Num;
				}
			}

			if (Logger.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
				Logger.debug("MmsTelephonyCapabilityStrategy",
						"Special case Sim state is absent but IMSI is available "
						+ "IMSI - " + imsi);
			}
			return imsi;
		} else {
			return "0"; // return invalid imsi
		}
	}

    /**
     * Fix the short IMSI
     * @param context The context
     * @param phoneNum The phone number
     * @param capabilities The list of capabilities
     * @param slotIndex The slot index
     * @return phoneNumber
     */
    private static String fixShortImsi(Context context, String phoneNum, Collection<Capability> capabilities, int slotIndex) {
        // A null value passes through unchanged, and the caller turns it into an empty string.
        if (phoneNum != null) {
            SettingsStore store = SettingsStore.getInstance(context);
            // Values of at most 5 or at least 13 characters count as normal, and seeing one is
            // remembered in the settings store for later calls.
            if ((phoneNum.length() <= 5) || phoneNum.length() >= 13) {
                store.setNormalImsiSeen();
            } else {
                // Lengths 6 to 12 count as short; once a normal value has been recorded, short
                // ones are emptied instead of patched.
                if (store.isNormalImsiSeen()) {
                    Logger.debug("MmsTelephonyCapabilityStrategy", "Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as empty");
                    phoneNum = "";
                } else {
                    /*
                     * Get Serial No from SIM and update IMSI
                     */
                    String simSerialNum = getSimSerialSuffix(capabilities, slotIndex);
                    if (simSerialNum != null) {
                        // Example: a 10-character IMSI plus the 7-character suffix of a
                        // 20-character serial makes 17 characters, which the check below cuts to
                        // 15.
                        phoneNum = phoneNum + simSerialNum;

                        // truncate the phone number to 15 characters because the
                        // combined number is slightly longer than the standard 15 digit
                        // IMSI
                        if (phoneNum.length() > 15) {
                            phoneNum = phoneNum.substring(0, 15);
                        }

                        if (Logger.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
                            Logger.debug("MmsTelephonyCapabilityStrategy", "Short IMSI found. "
                                            + "IMSI with SIM Serial Number - "
                                            + phoneNum);
                        }
                    } else {
                        Logger.debug("MmsTelephonyCapabilityStrategy", "Serial number cannot be obtained. Return IMSI as empty");
                        phoneNum = "";
                    }
                }
            }
        }
        return phoneNum;
    }
	
	private static String getCdmaOperatorNumeric() {
		String retVal = "";
		try {
			// SystemProperties is reached by reflection; its get method is static, so the object
			// passed to invoke is ignored.
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			Object obj = get.invoke(systemProperties,
					"ro.cdma.home.operator.numeric");
			retVal = (String) obj;
		} catch (NoSuchMethodError e) {
			Logger
					.debug(
							"MmsTelephonyCapabilityStrategy",
							"Exception reflecting on setMode method. "
									+ e.getMessage());
		} catch (Exception exception) {
			Logger.debug("MmsTelephonyCapabilityStrategy",
					"Exception attempting to get ro.cdma.home.operator.numeric : "
							+ exception.getMessage());
		}

		// Any failure leaves the empty string, and resolvePhoneNumber then uses that as the
		// operator part.
		return retVal;
	}
	
	/**
	 * Gets the suffix value of SIM Serial Number
	 * 
	 * @return SIM Serial Number's Suffix
	 */
	static private String getSimSerialSuffix(Collection<Capability> capabilities, int slotIndex) {
		String simSerial = getSimSerial(capabilities, slotIndex);

		if (Logger.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
			Logger.debug("MmsTelephonyCapabilityStrategy", "Serial number found - "
					+ simSerial);
		}
		String subStr = null;
		if (simSerial == null)
			return null;

		/**
		 * SIM Serial number length validation
		 */
		if (simSerial.length() < 19)
			return null;

		// Serials shorter than 19 characters were turned away above. The suffix runs from index 12
		// up to but not including the last character, so a 19-character serial gives 6 characters
		// and a 20-character one gives 7.
		subStr = simSerial.substring(12, simSerial.length() - 1);

		if (Logger.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
			Logger.debug("MmsTelephonyCapabilityStrategy",
					"SIM Serial number part - " + subStr);
		}

		return subStr;
	}
	
	/**
	 * @return SIM Serial Number
	 */
	static private String getSimSerial(Collection<Capability> capabilities, int slotIndex) {
		String simSerial = null;
		for (Capability capability : capabilities) {
            if(!isTelephonyActive(capability)) {
				continue;
			}

            // The choice matches getPhoneNumberForSlot: slot -1 uses the default serial, and only
            // the first active capability is asked.
            simSerial = (-1 == slotIndex) ? ((TelephonyCapability) capability).getSimSerialNumber() : ((TelephonyCapability) capability).getSimSerialNumberForSlot(slotIndex);
			break;
		}

		// An empty serial becomes null, so callers need only a null check.
		if (TextUtils.isEmpty(simSerial)) {
			simSerial = null;
		}
		if (Logger.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
			Logger.debug("MmsTelephonyCapabilityStrategy", "SIM Serial - " + simSerial);
		}
		return simSerial;
	}
}
