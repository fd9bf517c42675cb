/*
 * Stores and loads SDK settings as single key-value entries, plus one serialized LocalizedStrings
 * object kept in a private file. Each retrieve/save pair reads or writes one key, and each read
 * falls back to a default when the key is absent: null for most strings, an empty string for the
 * chat alert parameter, and false for most flags but true for the production flag. Localized
 * strings are split across two stores: the hash goes into preferences under a per-language key,
 * while the object itself goes into the file. Saving writes the hash first, then the file. The
 * class holds no instance state, and every method obtains the preferences from the Context it is
 * given, so call order only matters where two methods share a key.
 */
package com.evdedex.mobile.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LocalizedStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Static accessors for the values this SDK persists. Every value lives in the single preferences
 * file named by LOOK_IO_PREFERENCES, opened with Context.MODE_PRIVATE, and each save
 * writes one key with a synchronous commit.
 */
public class ServicesSharedPreferences {

    /**
     * Key names for the support and sales button values; the support skill and account keys are
     * also reached through the current accessors further down.
     */
    public static final String SUPPORT_STATIC_BUTTON_ACCOUNT = "supportButtonAccount";
    public static final String SALES_STATIC_BUTTON_ACCOUNT = "salesButtonAccount";
    public static final String SUPPORT_STATIC_BUTTON_SKILL = "supportButtonSkill";
    public static final String SALES_STATIC_BUTTON_SKILL = "salesButtonSkill";
    public static final String UDE_NAME = "udeName";
    public static final String UDE_VALUE = "udeValue";
    public static final String EXIT_ON_BACK_PRESS = "exitOnBackPress";
    public static final String IAR_MODE = "iarMode";
    /**
     * Name of the preferences file passed to every getSharedPreferences call here; changing it
     * would open a different file and leave earlier stored values unread.
     */
    public static final String LOOK_IO_PREFERENCES = "LPMobilePreferences";

    public static final String SSO_URL = "sso_url";
    public static final String CHAT_ALERT_PARAM = "chat_alert_param";
    /**
     * A format pattern, not a key: %s is filled with the language, so "en" gives
     * localizedHashStrings_en and each language keeps its own hash entry.
     */
    public static final String LOCALIZED_HASH_STRINGS = "localizedHashStrings_%s";
    private static final String VISIT_ID ="visit_id";
    private static final String PACKAGE_NAME = "package_name";
    private static final String IS_SETTINGS_CHANGED = "is_settings_changed";
    private static final String IS_PRODUCTION_ENV = "is_production_env";
    private static final String SKILL_NAME = "skill_name";
    /**
     * Holds the same text as SUPPORT_STATIC_BUTTON_SKILL, so either constant addresses one stored
     * entry.
     */
    public static final String CURRENT_STATIC_BUTTON_SKILL = "supportButtonSkill";
    /**
     * Holds the same text as SUPPORT_STATIC_BUTTON_ACCOUNT, so either constant addresses one
     * stored entry.
     */
    public static final String CURRENT_STATIC_BUTTON_ACCOUNT = "supportButtonAccount";

    /**
     * retrieve visit id from shared preferences
     *
     * @param context
     */
    public static String retrieveVisitId(Context context) {
        // No field here caches the preferences; each call gets them from the supplied context.
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null until saveVisitId has stored a value, so callers must handle a missing
        // visit id.
        return prefs.getString(VISIT_ID, null);
    }

    /**
     * save visit id in shared preferences
     *
     * @param context
     */
    public static void saveVisitId(Context context, String visitId) {

        // The isDebug check skips building the concatenated message when debug logging is off.
        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new visitId: " + visitId);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(VISIT_ID, visitId);
        // commit writes synchronously and returns a boolean that is discarded here, so callers get
        // no indication whether the value reached storage.
        prefEditor.commit();
    }

    /**
     * retrieve package Name from shared preferences
     *
     * @param context
     */
    public static String retrievePackageName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no package name has been saved.
        return prefs.getString(PACKAGE_NAME, null);
    }

    /**
     * save package Name in shared preferences
     *
     * @param context
     */
    public static void savePackageName(Context context, String packageName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new package name: " + packageName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(PACKAGE_NAME, packageName);
        prefEditor.commit();
    }

    /**
     * retrieve isSettingsChanged from shared preferences
     *
     * @param context
     */
    public static boolean retrieveIsSettingsChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to false, so with nothing stored the settings count as unchanged until
        // saveIsSettingsChanged stores true.
        return prefs.getBoolean(IS_SETTINGS_CHANGED, false);
    }

    /**
     * save isSettingsChanged in shared preferences
     *
     * @param context
     */
    public static void saveIsSettingsChanged(Context context, boolean isSettingsChanged) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> isSettingsChanged: " + isSettingsChanged);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(IS_SETTINGS_CHANGED, isSettingsChanged);
        prefEditor.commit();
    }

    /**
     * retrieve isProductionEnv flag from shared preferences
     *
     * @param context
     */
    public static boolean retrieveIsProductionEnv(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Unlike the other flags this defaults to true: with nothing stored, the code treats the
        // environment as production.
        return prefs.getBoolean(IS_PRODUCTION_ENV, true);
    }

    /**
     * save isProductionEnv in shared preferences
     *
     * @param context
     */
    public static void saveIsProductionEnv(Context context, boolean isProductionEnv) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new isProductionEnv: " + isProductionEnv);


        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(IS_PRODUCTION_ENV, isProductionEnv);
        prefEditor.commit();
    }

    /**
     * retrieve localizedHashStrings from shared preferences
     *
     * @param context
     */
    public static String retrieveLocalizedHashStrings(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // The key is built with the same pattern as the save method, so the language string must
        // match exactly; a null language builds the key localizedHashStrings_null.
        return prefs.getString(String.format(LOCALIZED_HASH_STRINGS, language), null);
    }

    /**
     * save localizedHashStrings in shared preferences
     *
     * @param context
     */
    public static void saveLocalizedHashStrings(Context context, String localizedHashString, String language) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new localizedHashString: " + localizedHashString);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        // Overwrites only this language's hash entry; hashes saved for other languages stay as
        // they were.
        prefEditor.putString(String.format(LOCALIZED_HASH_STRINGS, language), localizedHashString);
        prefEditor.commit();
    }

    /**
     * Load the saved file
     *
     * @param context
     */
    public static LocalizedStrings retrieveLocalizedString(Context context) {
        // This starting instance is replaced by the deserialized object on success and by null on
        // any caught failure, so the caller receives either the stored object or null.
        LocalizedStrings localizedStrings = new LocalizedStrings();
        // getDir gives the app-private directory for the name "data"; saveLocalizedStringToFile
        // builds the same path, and the two must stay in step.
        File mFile = context.getDir("data", Context.MODE_PRIVATE);
        // A single file name serves all languages, so only the most recently saved
        // LocalizedStrings is present, whichever language it belonged to.
        File objFile = new File(mFile, "localizedStrings");

        FileInputStream fIn = null;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so a call
            // before any successful save returns null.
            fIn = new FileInputStream(objFile);
            // Reading the stream header fails on an empty or truncated file; that also lands in
            // the IOException branch and yields null.
            ObjectInputStream ois = new ObjectInputStream(fIn);
            // The cast expects an object written by saveLocalizedStringToFile;
            // ClassNotFoundException, raised when the stored class cannot be loaded, is caught and
            // also gives null.
            localizedStrings = (LocalizedStrings) ois.readObject();
            ois.close();
        } catch (IOException ie) {
            LPMobileLog.e(ie.toString());
            localizedStrings = null;
        } catch (ClassNotFoundException e) {
            LPMobileLog.e(e.toString());
            localizedStrings = null;
        } finally {
            // Closes the raw stream even when the ObjectInputStream was never created, so a header
            // failure does not leave the file open.
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Null here means no usable saved object, whatever the cause; the cause is only visible in
        // the error log.
        return localizedStrings;
    }

    /**
     * Persists the object in two places: its hash under the preference key for the given language,
     * and the whole object in the file read back by retrieveLocalizedString.
     */
    public static void saveLocalizedStringToFile(Context context, LocalizedStrings localizedStrings, String language) {
        // Returns without writing for a null object, an empty strings map or a null hash, leaving
        // any earlier file and hash untouched; getStringsMap must not return null, or the isEmpty
        // call throws.
        if (localizedStrings == null || localizedStrings.getStringsMap().isEmpty() || localizedStrings.getStringHash() == null) {
            if (LPMobileLog.isDebug())
                LPMobileLog.d("<saveLocalizedStringToFile> Failed to serialized LocalizedString obj to file");
            return;
        }

        // The hash is committed before the file is written, and it stays stored even if the write
        // below throws.
        ServicesSharedPreferences.saveLocalizedHashStrings(context, localizedStrings.getStringHash(), language);
        File mFile = context.getDir("data", Context.MODE_PRIVATE);
        // Same directory and file name as retrieveLocalizedString, so the next load reads exactly
        // what is written here.
        File objFile = new File(mFile, "localizedStrings");

        FileOutputStream fOut = null;
        try {
            // Opening FileOutputStream truncates any existing file, replacing the previous object
            // regardless of its language.
            fOut = new FileOutputStream(objFile);
            ObjectOutputStream oos = new ObjectOutputStream(fOut);
            oos.writeObject(localizedStrings);
            oos.flush();
            oos.close();
        } catch (IOException ie) {
            LPMobileLog.e(ie.toString());
        } finally {
            // Ensures the file handle is released even when the ObjectOutputStream constructor or
            // writeObject throws.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * retrieve exitOnBackPress from shared preferences
     *
     * @param context
     */
    public static boolean retrieveExitOnBackPress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Returns false both when the key is absent and when prefs is null.
        if (prefs != null) {
            return prefs.getBoolean(EXIT_ON_BACK_PRESS, false);
        }

        return false;
    }

    /**
     * save exitOnBack in shared preferences
     *
     * @param context
     */
    public static void saveExitOnBackPress(Context context, boolean exitOnBack) {

        // Logged without the isDebug guard used by most save methods, so the message is built on
        // every call.
        LPMobileLog.d("<ServicesSharedPreferences> new exitOnBack: " + exitOnBack);
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(EXIT_ON_BACK_PRESS, exitOnBack);
        prefEditor.commit();
    }

    /**
     * retrieve udeName from shared preferences
     *
     * @param context
     */
    public static String retrieveUdeName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no user-defined name has been saved.
        return prefs.getString(UDE_NAME, null);
    }

    /**
     * save udeName in shared preferences
     *
     * @param context
     */
    public static void saveUdeName(Context context, String udeName) {

        // Also logged without the isDebug guard, unlike saveUdeValue.
        LPMobileLog.d("<ServicesSharedPreferences> new ude name: " + udeName);
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(UDE_NAME, udeName);
        prefEditor.commit();
    }

    /**
     * retrieve udeValue from shared preferences
     *
     * @param context
     */
    public static String retrieveUdeValue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no value has been saved; the name and value are stored under separate keys and
        // are not checked against each other.
        return prefs.getString(UDE_VALUE, null);
    }

    /**
     * save udeValue in shared preferences
     *
     * @param context
     */
    public static void saveUdeValue(Context context, String udeValue) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new udeValue: " + udeValue);

        }
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(UDE_VALUE, udeValue);
        prefEditor.commit();
    }

    /**
     * retrieve is iarMode from shared preferences
     *
     * @param context
     */
    public static boolean retrieveIarMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to false when the mode has never been saved.
        return prefs.getBoolean(IAR_MODE, false);
    }

    /**
     * save iarMode in shared preferences
     *
     * @param context
     */
    public static void saveIarMode(Context context, boolean isIarMode) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new iarMode: " + isIarMode);

        }
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(IAR_MODE, isIarMode);
        prefEditor.commit();
    }

    /**
     * retrieve Support Skill name from shared preferences
     *
     * @param context
     */
    public static String retrieveSupportSkillName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Reads the same key as retrieveCurrentSkillName, so both return whatever
        // saveSupportSkillName or saveCurrentSkillName wrote last.
        return prefs.getString(SUPPORT_STATIC_BUTTON_SKILL, null);
    }

    /**
     * save skill name in shared preferences
     *
     * @param context
     */
    public static void saveSupportSkillName(Context context, String skillName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new support skill name: " + skillName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        // Writing here also changes what retrieveCurrentSkillName returns.
        prefEditor.putString(SUPPORT_STATIC_BUTTON_SKILL, skillName);
        prefEditor.commit();
    }

    /**
     * retrieve current skill name from shared preferences
     *
     * @param context
     */
    public static String retrieveCurrentSkillName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Reads SUPPORT_STATIC_BUTTON_SKILL, so there is no separate current-skill entry distinct
        // from the support skill.
        return prefs.getString(SUPPORT_STATIC_BUTTON_SKILL, null);
    }

    /**
     * save skill name in shared preferences
     *
     * @param context
     */
    public static void saveCurrentSkillName(Context context, String skillName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new current skill name: " + skillName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        // Overwrites the support skill entry; afterwards retrieveSupportSkillName returns this
        // value as well.
        prefEditor.putString(SUPPORT_STATIC_BUTTON_SKILL, skillName);
        prefEditor.commit();
    }

    /**
     * retrieve current name from shared preferences
     *
     * @param context
     */
    public static String retrieveCurrentAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Reads the support account key, which holds the value from the last call to either
        // saveCurrentAccountName or saveSupportAccountName.
        return prefs.getString(SUPPORT_STATIC_BUTTON_ACCOUNT, null);
    }

    /**
     * save current name in shared preferences
     *
     * @param context
     */
    public static void saveCurrentAccountName(Context context, String accountName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new current account name: " + accountName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        // Writing here also changes what retrieveSupportAccountName returns.
        prefEditor.putString(SUPPORT_STATIC_BUTTON_ACCOUNT, accountName);
        prefEditor.commit();
    }

    /**
     * retrieve Support name from shared preferences
     *
     * @param context
     */
    public static String retrieveSupportAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Shares its key with retrieveCurrentAccountName.
        return prefs.getString(SUPPORT_STATIC_BUTTON_ACCOUNT, null);
    }

    /**
     * save account name in shared preferences
     *
     * @param context
     */
    public static void saveSupportAccountName(Context context, String accountName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new support account name: " + accountName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(SUPPORT_STATIC_BUTTON_ACCOUNT, accountName);
        prefEditor.commit();
    }

    /**
     * retrieve Sales Skill name from shared preferences
     *
     * @param context
     */
    public static String retrieveSalesSkillName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // The sales keys differ from the support keys, so these values are independent of the
        // support and current accessors.
        return prefs.getString(SALES_STATIC_BUTTON_SKILL, null);
    }

    /**
     * save skill name in shared preferences
     *
     * @param context
     */
    public static void saveSalesSkillName(Context context, String skillName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new sales skill name: " + skillName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(SALES_STATIC_BUTTON_SKILL, skillName);
        prefEditor.commit();
    }

    /**
     * retrieve sales account name from shared preferences
     *
     * @param context
     */
    public static String retrieveSalesAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no sales account has been saved.
        return prefs.getString(SALES_STATIC_BUTTON_ACCOUNT, null);
    }

    /**
     * save account name in shared preferences
     *
     * @param context
     */
    public static void saveSalesAccountName(Context context, String accountName) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new sales account name: " + accountName);

        }
        SharedPreferences prefs = context.getSharedPreferences(
                LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(SALES_STATIC_BUTTON_ACCOUNT, accountName);
        prefEditor.commit();
    }

    /**
     * retrieve ssoUrl from shared preferences
     *
     * @param context
     */
    public static String retrieveSsoUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no SSO URL has been saved.
        return prefs.getString(SSO_URL, null);
    }

    /**
     * save ssoUrl in shared preferences
     *
     * @param context
     */
    public static void saveSsoUrl(Context context, String ssoUrl) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new udeValue: " + ssoUrl);

        }
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        prefEditor.putString(SSO_URL, ssoUrl);
        prefEditor.commit();
    }

    /**
     * retrieve chatAlert from shared preferences
     *
     * @param context
     */
    public static String retrieveChatAlertParam(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to an empty string rather than null, so callers can append or compare the
        // result without a null check.
        return prefs.getString(CHAT_ALERT_PARAM, "");
    }

    /**
     * save chatAlertParam in shared preferences
     *
     * @param context
     */
    public static void saveChatAlertParam(Context context, String chatAlertParam) {

        if (LPMobileLog.isDebug()){
            LPMobileLog.d("<ServicesSharedPreferences> new webview url: " + chatAlertParam);

        }
        SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        Editor prefEditor = prefs.edit();
        // Stores the value as given; a null argument is passed straight to putString.
        prefEditor.putString(CHAT_ALERT_PARAM, chatAlertParam);
        prefEditor.commit();
    }
}
