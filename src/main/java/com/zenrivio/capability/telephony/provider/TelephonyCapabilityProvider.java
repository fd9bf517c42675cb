/*
 * Reads per-SIM telephony values by calling hidden TelephonyManager and SubscriptionManager
 * methods through reflection, keyed by slot or subscription id. Most slot-based methods first map
 * the slot to a subscription id with getSubscriptionId, then fetch the telephony service from the
 * inherited mContext and pick a signature by SDK level: int parameters above API 21, long
 * parameters at or below it. Any exception along that path, such as a missing hidden method, a
 * failed cast or an empty id array, sends the call to the superclass's method of the same name and
 * slot. The only state added here is the API 19 flag.
 */
package com.zenrivio.capability.telephony.provider;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.AttributeSet;

import com.zenrivio.debug.Tracer;
import com.zenrivio.utils.ReflectUtils;

/**
 * Extends the legacy provider so that every reflective lookup that fails can fall back to the
 * older implementation.
 */
public class TelephonyCapabilityProvider extends LegacyTelephonyCapabilityProvider {
    /**
     * Fixed once per instance from the running platform's SDK level; it gates only isSupported.
     */
    private final boolean kitKatOrLater = (Build.VERSION.SDK_INT>=19);

    public TelephonyCapabilityProvider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isSupported() {
        // Reports support only on API 19 and above; the individual getters do not check this flag
        // themselves.
        return kitKatOrLater;
    }

	// Resolves the subscription id of a SIM slot; up to API 21 the ids are returned as longs.
	private static final int getSubscriptionId(int slotId) throws Exception {
		// On API 22 and above getSubId is looked up with an int slot and its result is cast to
		// int[].
		if(Build.VERSION.SDK_INT > 21) {
			int[] ids = (int[]) ReflectUtils.invokeMethod("android.telephony.SubscriptionManager",
					"getSubId",
					new Class[] {int.class},
					new Object[] {slotId});

			// Only the first id for the slot is used; an empty array makes this index throw, and
			// each caller's catch then falls back to the superclass.
			return ids[0];
		}
		else {
			long[] ids = (long[]) ReflectUtils.invokeMethod("android.telephony.SubscriptionManager",
					"getSubId",
					new Class[] {int.class},
					new Object[] {slotId});

			// Narrowing cast: a long subscription id outside the int range would be truncated
			// here.
			return (int) ids[0];
		}
	}

    @Override
    public int getCallState(int slotId) {
	    // The id lookup happens before the service is fetched, so a failed lookup skips the
	    // service call entirely.
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    // The same int subId is passed in both branches; only the declared parameter type used
		    // to find the method changes.
		    if(Build.VERSION.SDK_INT > 21)
			    return (int)ReflectUtils.invokeMethod(objTmService,"getCallState",
					    new Class[] {int.class},
					    subId);
		    else
			    return (int)ReflectUtils.invokeMethod(objTmService,"getCallState",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    // Any failure, including a null result that cannot be unboxed, falls through to the
		    // legacy per-slot call state.
		    return super.getCallState(slotId);
	    }
    }

	@Override
	public String getDefaultSmsSubscriberId() {
		try {
			// Reads the default SMS subscription id from a declared method of SmsManager with no
			// arguments.
			int smsDefaultId = (int) ReflectUtils.invokeDeclaredMethod(SmsManager.class, "getDefaultSmsSubscriptionId", null, new Object[0]);
			Object telObj = mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Above API 21 the subscriber id is looked up with an int parameter, otherwise with a
			// long one, as in the per-slot getters.
			if(android.os.Build.VERSION.SDK_INT > 21){
				return (String) ReflectUtils.invokeMethod(telObj, "getSubscriberId",
						new Class[]{int.class},
						smsDefaultId);
			}
			else {
				return (String) ReflectUtils.invokeMethod(telObj, "getSubscriberId",
						new Class[]{long.class},
						smsDefaultId);
			}
		} catch(Exception e) {
			// Unlike most getters here, the failure is logged before falling back.
			Tracer.e("TelephonyCapabilityProvider", "getSubscriberId", e);
		}
		// Reached only after an exception; falls back to the no-argument subscriber id instead of
		// a per-slot one.
		return getSubscriberId();
	}

    @Override
    public String getDeviceId(int slotId) {
		// No reflective path is tried for the device id; the legacy implementation answers
		// directly.
		return super.getDeviceId(slotId);
    }

    @Override
    public String getLine1Number(int slotId) {
        try {
	        // The method name switches at API 21 inclusive, while the signature choice below
	        // switches only above 21, so on API 21 the ForSubscription name is looked up with a
	        // long parameter.
	        final String fnName = (Build.VERSION.SDK_INT>=21) ?
	                "getLine1NumberForSubscriber" : "getLine1Number";
	        int subId = getSubscriptionId(slotId);
	        Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
	        if(Build.VERSION.SDK_INT > 21)
		        return (String)ReflectUtils.invokeMethod(objTmService, fnName,
				        new Class[] {int.class},
				        subId);
	        else
		        return (String)ReflectUtils.invokeMethod(objTmService, fnName,
				        new Class[] {long.class},
				        subId);
        } catch (Exception e) {
            return super.getLine1Number(slotId);
        }
    }

    @Override
    public String getNetworkCountryIso(int slotId) {
        try {
	        int subId = getSubscriptionId(slotId);
	        Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
	        // Newer platforms use the ForSubscription method name; older ones use the base name
	        // with a long subscription id.
	        if(Build.VERSION.SDK_INT > 21)
		        return (String)ReflectUtils.invokeMethod(objTmService,"getNetworkCountryIsoForSubscription",
				        new Class[] {int.class},
				        subId);
	        else
		        return (String)ReflectUtils.invokeMethod(objTmService,"getNetworkCountryIso",
				        new Class[] {long.class},
				        subId);
        } catch (Exception e) {
            return super.getNetworkCountryIso(slotId);
        }
    }

    @Override
    public String getNetworkOperator(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    // Above API 21 the phone-keyed method is called with the slot index itself; subId is
		    // used only on the older path.
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService, "getNetworkOperatorForPhone",
					    new Class[] {int.class},
					    slotId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService, "getNetworkOperator",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getNetworkOperator(slotId);
	    }
    }

    @Override
    public String getNetworkOperatorName(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService,"getNetworkOperatorName",
					    new Class[] {int.class},
					    subId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService,"getNetworkOperatorName",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getNetworkOperatorName(slotId);
	    }
    }

    @Override
    public int getNetworkType(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(Build.VERSION.SDK_INT > 21)
			    return (int)ReflectUtils.invokeMethod(objTmService, "getNetworkType",
					    new Class[] {int.class},
					    subId);
		    else
			    return (int)ReflectUtils.invokeMethod(objTmService, "getNetworkType",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getNetworkType(slotId);
	    }
    }

    @Override
    public int getPhoneType(int slotId) {
		// Ignores the slot and returns the device-wide phone type from the inherited no-argument
		// method.
		return getPhoneType();
    }

    @Override
    public int getSimCount() {
        try {
	        Object pTelephony = mContext.getSystemService(
			        Context.TELEPHONY_SERVICE);
	        // Calls getSimCount with no parameter types; a failed call or unboxing falls back to
	        // the legacy count.
	        return (int)ReflectUtils.invokeMethod(pTelephony,"getSimCount", null);
        } catch (Exception e) {
            return super.getSimCount();
        }
    }

    @Override
    public String getSimCountryIso(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimCountryIso",
					    new Class[] {int.class},
					    subId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimCountryIso",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getSimCountryIso(slotId);
	    }
    }

    @Override
    public String getSimOperator(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimOperator",
					    new Class[] {int.class},
					    subId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimOperator",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getSimOperator(slotId);
	    }
    }

    @Override
    public String getSimOperatorName(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    // Newer platforms use the ForSubscription name; older ones use the base name with a
		    // long parameter.
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimOperatorNameForSubscription",
					    new Class[] {int.class},
					    subId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimOperatorName",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getSimOperatorName(slotId);
	    }
    }

    @Override
    public String getSimSerialNumber(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimSerialNumber",
					    new Class[] {int.class},
					    subId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSimSerialNumber",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.getSimSerialNumber(slotId);
	    }
    }

    @Override
    public int getSimState(int slotId) {
        try {
	        // Unlike the other per-slot getters, no subscription id is resolved here: the slot
	        // index is passed with an int signature on every API level.
	        Object telMgr = mContext.getSystemService(Context.TELEPHONY_SERVICE);
	        return (int)ReflectUtils.invokeMethod(telMgr,"getSimState",
			        new Class[] {int.class}, slotId);
        } catch (Exception e) {
            return super.getSimState(slotId);
        }
    }

    @Override
    public String getSubscriberId(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(Build.VERSION.SDK_INT > 21)
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSubscriberId",
					    new Class[] {int.class},
					    subId);
		    else
			    return (String)ReflectUtils.invokeMethod(objTmService, "getSubscriberId",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    // Logs the failure; the fallback below runs only when the try block throws, since
		    // every successful branch returns.
		    Tracer.e("TelephonyCapabilityProvider", "getSubscriberId", e);
	    }
		return super.getSubscriberId(slotId);
    }

    @Override
    public boolean isNetworkRoaming(int slotId) {
	    try {
		    int subId = getSubscriptionId(slotId);
		    Object objTmService = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    // The boxed Boolean result is unboxed here, so a null result throws and leads to the
		    // legacy roaming check.
		    if(Build.VERSION.SDK_INT > 21)
			    return (boolean)ReflectUtils.invokeMethod(objTmService, "isNetworkRoaming",
					    new Class[] {int.class},
					    subId);
		    else
			    return (boolean)ReflectUtils.invokeMethod(objTmService, "isNetworkRoaming",
					    new Class[] {long.class},
					    subId);
	    } catch (Exception e) {
		    return super.isNetworkRoaming(slotId);
	    }
    }

}
