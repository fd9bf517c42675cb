package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorrotro.android.client.fidoagentapi.AppSDKException;
import com.dorrotro.android.client.fidoagentapi.AppSdkPlusConfig;
import com.dorrotro.android.client.fidoagentapi.FidoAgentApi;
import com.dorrotro.android.client.fidoagentapi.ResultType;
import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * The device's phone number (MDN): the SIM's line number when the phone permission allows, else
 * the one kept in VerizonSettings.
 */
public final class MdnResolver {

    private MdnResolver() {
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMdn(Context context) {
        String mdn = null;
        if (PermissionUtils.hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                mdn = tm.getLine1Number();
            } catch (SecurityException e) {
                mdn = null;
            }
        }
        if (TextUtils.isEmpty(mdn)) {
            mdn = VerizonSettings.getInstance(context).getMdn();
        }
        return mdn;
    }

    /** Keeps the SIM's current number. */
    public static void refreshMdn(Context context) {
        String mdn = getMdn(context);
        if (!TextUtils.isEmpty(mdn)) {
            VerizonSettings.getInstance(context).setMdn(mdn);
        }
    }

    /** Whether this device completed its activation. */
    public static boolean isActivated(Context context) {
        return com.zenrivio.registration.storage.RegistrationStorage.getInstance(context).isActivated();
    }

    /** The id that support asks for: the device's Android id. */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Reads the number through the carrier's FIDO agent app (its intent protocol), once the agent
     * is the official one by its signing certificate. It waits for the agent's answer, so it runs
     * off the main thread.
     */
    public static final class Lookup {
        private final Context context;

        public Lookup(Context context) {
            this.context = context.getApplicationContext();
        }

        public MdnWithSource resolve(Activity activity) {
            if (!FidoAgentApi.isOfficialFidoAgentPackage(context, null)) {
                return new MdnWithSource(null, MdnWithSource.Source.NO_NUMBER,
                        ResultType.INCORRECT_ORIGIN);
            }
            try {
                String mdn = new FidoAgentApi(
                        new AppSdkPlusConfig(null, null, null, false), null)
                        .getDeviceId(activity);
                return new MdnWithSource(mdn, MdnWithSource.Source.FIDO,
                        ResultType.SUCCESS);
            } catch (AppSDKException e) {
                return new MdnWithSource(null, MdnWithSource.Source.NO_NUMBER, e.getResultType());
            }
        }
    }

    /** The account a silent registration registers: the phone number, which stands for the e-mail when none is given. */
    public static com.zenrivio.oobe.RegistrationInfo createRegistrationInfo(Context context, String email) {
        String mdn = getMdn(context);
        return new com.zenrivio.oobe.RegistrationInfo(TextUtils.isEmpty(email) ? mdn : email, null, mdn,
                null, null, null);
    }
}
