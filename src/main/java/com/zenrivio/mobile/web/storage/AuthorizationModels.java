/*
 * Builds a ChallengeContext that, when constructed with an Android Context, collects device,
 * operating system and application details plus a UTC timestamp. Its fields are public and can
 * also be replaced through setters. Each getter turns null into an empty string, so toString can
 * join the fields without printing "null".
 */
package com.zenrivio.mobile.web.storage;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuthorizationModels {
    /**
     * Formats the current time in UTC with a fixed US locale, so the pattern gives the same digits
     * and 24-hour layout on any device. A new SimpleDateFormat is built on each call, so no
     * formatter instance is shared between threads.
     */
    private static String utcTimestamp() {
        Date d = new Date();
        if (Logger.isLoggable("AuthorizationModels", Log.DEBUG)) {
            Logger.d("date", d.toString());
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (Logger.isLoggable("AuthorizationModels", Log.DEBUG)) {
            Logger.d("date", "utc time" + sdf.format(d));
        }
        return sdf.format(d);
    }

    public static class ChallengeContext {
        public ChallengeContext(Context context) {
            // Raw values are stored exactly as returned, null included. They are normalized only
            // in the getters.
            idH = CommonPhoneUtils.getDeviceId(context);
            idS = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            idoN = System.getProperty("os.name");
            idoV = String.valueOf(Build.VERSION.SDK_INT);
            // The label and version lookups sit in a try, so a failure leaves idaN or idaV null
            // instead of stopping construction. The timestamp and idur are still set afterwards.
            try {
                idaN = (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
                idaV = CommonPhoneUtils.getPackageVersionName(context, context.getPackageName());
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.e(TAG, "NameNotFoundException " + e);
                }

            }
            idT = utcTimestamp();
            // idur starts empty and, apart from direct field access, changes only through setIdsi.
            idur = "";
        }

        private static final String TAG = ChallengeContext.class.getName();

        public String idH = null;
        public String idS = null;
        public String idoN = null;
        public String idoV = null;
        public String idaN = null;
        public String idaV = null;
        public String idT = null;
        public String idur = null;

        /**
         * Every getter maps a null field to an empty string. This covers values the constructor
         * never filled and values later cleared through a setter.
         */
        public String getIdH() {
            return idH == null ? "" : idH;
        }

        public String getIdS() {
            return idS == null ? "" : idS;
        }

        public String getIdoN() {
            return idoN == null ? "" : idoN;
        }

        public String getIdoV() {
            return idoV == null ? "" : idoV;
        }

        public String getIdaN() {
            return idaN == null ? "" : idaN;
        }

        public String getIdaV() {
            return idaV == null ? "" : idaV;
        }

        public String getIdT() {
            return idT == null ? "" : idT;
        }

        public String getIdur() {
            return idur == null ? "" : idur;
        }

        public void setIdH(String idH) {
            this.idH = idH;
        }

        public void setIdS(String idS) {
            this.idS = idS;
        }

        public void setIdoN(String idoN) {
            this.idoN = idoN;
        }

        public void setIdoV(String idoV) {
            this.idoV = idoV;
        }

        public void setIdaN(String idaN) {
            this.idaN = idaN;
        }

        public void setIdaV(String idaV) {
            this.idaV = idaV;
        }

        public void setIdT(String idT) {
            this.idT = idT;
        }

        /**
         * This is the only setter that writes idur, despite its name.
         */
        public void setIdsi(String idur) {
            this.idur = idur;
        }

        @Override
        public String toString() {
            // Joins the fields with no separators in this fixed order: idaV, idoN, idS, idoV,
            // idaN, idT, idH. idur is left out, and empty values vanish, so different sets of
            // fields can produce the same string.
            return getIdaV() + getIdoN() + getIdS()
                    + getIdoV() + getIdaN()
                    + getIdT() + getIdH();
        }
    }
}
