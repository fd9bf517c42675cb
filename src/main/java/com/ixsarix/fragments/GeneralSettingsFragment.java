/*
 * Builds the general settings screen from the preference_general XML and handles changes and
 * clicks on its entries. initPreferences removes or wires each entry based on restricted mode,
 * storage initialization, whether EWS is enabled and config flags. onPreferenceChange stores the
 * new name, email or notification choice, and sends a changed email to the server as a user-update
 * command. A fingerprint change first goes through a PIN activity, and onActivityResult flips the
 * stored flag and reports the event. onResume rebuilds the fingerprint entry, re-adding a removed
 * instance that is kept in a field.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.MessageToast;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.fingerprint.FingerprintHelper;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.ActivationState;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class GeneralSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
Preference.OnPreferenceClickListener{

    private final String TAG = GeneralSettingsFragment.class.getSimpleName();

    /**
     * Holds the fingerprint preference instance last removed from the category, so
     * refreshFingerprintPreference can add it back once findPreference no longer finds it.
     */
    private Preference fingerprintPreference;

    private FingerprintHelper settingsHelper;

    @Override
    protected void onInitializeAttributes(Context context) {
        // Sets the inherited name, XML resource and title, and creates the fingerprint helper
        // whose isAvailable later decides whether the fingerprint entry may be shown.
        mAttrName = "general";
        mAttrPreferences = R.xml.preference_general;
        mAttrTitle = context.getText(R.string.ws_pref_general_settings);
        settingsHelper = new FingerprintHelper(context);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        // initPreferences looks up each entry by key, then removes it or attaches this fragment as
        // its listener.
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // variable used in if loops
        String email, name;
        // Returning false rejects the new value under the Preference contract; that happens only
        // when there is no activity or the email is invalid.
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        Context context = activity.getApplicationContext();
        DataStorage storage = DataStorage.getInstance(context);
        boolean boolVal;

        // get the key from preference object
        String key = preference.getKey();

        /*
         * if user changes the email in setting screen, store it in datastorage
         * and also send an user update command with new email to server
         */
        if (key.compareTo("pref_edit_email_key") == 0) {

            // get the email address
            email = (String) newValue;
            // check the email validity
            if (!StringFormatter.isValidEmail(email)) {
                DialogUtils.showToast(activity.getApplicationContext(),Constants.ToastID.EMAIL_INVALID);
                return false;
            }
            // store the email in datastorage only if the user changes the email
            else if (email.compareTo(storage.getUserEmail()) != 0) {
                storage.setUserEmail(email);
                MessageToast toast = MessageToast.make(context, R.string.ws_enter_email_not_valid, Toast.LENGTH_LONG);
                toast.show();
                // send this email info to server
                CommandDispatcher dispatcher = new CommandDispatcher(context,
                        true, new ActivationState());

                WSBaseCommand command = (WSBaseCommand) CommandManager
                        .getInstance(context).createCommand(Commands.UU.toString());
                command.putField(UserUpdateCommand.Keys.e.toString(), email);
                dispatcher.addCommand((Command) command);
                dispatcher.execute(false, true, false);
            }
        }

        /*
         * if user changes the name in setting screen, store it in datastorage
         */
        else if (key.compareTo("pref_edit_name_key") == 0) {
            name = (String) newValue;
            storage.setUserName(name);
        }
        /*
         * if user changes the manage notification in setting screen, store it
         * in datastorage
         */
        else if (key.compareTo("pref_manage_notification_key") == 0) {
            boolVal = (Boolean) newValue;
            storage.setManageNotifications(boolVal);
        }

        else if (key.compareTo("pref_fingerprint_key") == 0) {
            // The new value is not stored here. The PIN activity starts with request code 11, and
            // the stored flag changes only in onActivityResult.
            Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(getActivity());
            intent.putExtra("key_bool_use_fingerprint", false);
            startActivityForResult(intent, 11);
        }else if(key.equalsIgnoreCase("pref_device_discovery_key")) {

        }

        return true;
    }

    /**
     * Sends an "event" report with the device's ANDROID_ID as the trigger, only when the report
     * session is enabled; it does nothing when there is no context.
     */
    private void reportFingerprintEvent(boolean isEnabled) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String event = isEnabled ? "settings_fingerprint_enabled" : "settings_fingerprint_disabled";
        String action = isEnabled ? "Fingerprint Enabled" : "Fingerprint Disabled";
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        ReportSession session = new ReportSessionImpl(context.getApplicationContext());

        if(session.isEnabled()) {
            final Report report = ReportFactory.createReport("event");

            report.putField("event", event);
            report.putField("feature", "General");
            report.putField("screen", "Settings - General");
            report.putField("category", "Settings");
            report.putField("action", action);
            report.putField("trigger", deviceId);
            report.putField("userInitiated", String.valueOf(true));
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(false));

            session.send(report);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 11 with result code 3 or 999 counts. The stored flag is inverted rather
        // than read from the preference: a stored true becomes false, and
        // "settings_fingerprint_disabled" is reported.
        if (11 == requestCode
                && (3 == resultCode ||
                999 == resultCode)) {
            Context context = getContext();
            if (context != null) {
                boolean isFpEnabled = DataStorage.getInstance(context)
                        .isFingerprintEnabled();
                DataStorage.getInstance(context)
                        .setFingerprintEnabled(!isFpEnabled);
                reportFingerprintEvent(!isFpEnabled);
            }
        }

    }

    /*
     * onpreference Click method is used to handle click events
     * Provide Navigation to change PIN screen and Security question screen
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each key is tested in its own if, and a click is always consumed by returning true.
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }
        String key = preference.getKey();
        // Navigating to change PIN screen
        if (key.compareTo("pref_change_pin_key") == 0) {
            // A non-empty PIN hash means a PIN exists, so the change screen opens; otherwise the
            // create screen opens.
            if (SettingsStore.getInstance(activity).getPinHash().length() > 0) {
                // Navigating to change PIN screen
                startActivity(QuaveVexIntents.CHANGE_PIN.getIntentObj(activity));
            } else {
                // Navigating to create PIN screen
                startActivity(QuaveVexIntents.SHOW_CREATE_PIN.getIntentObj(activity));
            }

        }

        /*
         * Navigating to security questions screen this screen is represented
         * from Changing security questions in settings screen
         */
        if (key.compareTo("pref_security_question_key")==0) {
            startActivity(QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntentObj(activity)
                    .putExtra("VISITED_FROM", "settings")
                    .setPackage(activity.getPackageName()));
        }

        if (key.compareTo("pref_edit_name_key")==0) {
            final EditText editText = ((EditTextPreference)preference).getEditText();
            // Posting defers the cursor move until after the current UI pass, so the caret lands
            // after the existing name.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setSelection(editText.getText().length());
                }
            });
        }
        return true;
    }

    /**
     * Throws IllegalStateException when the pref_general_settings category is missing, because
     * every removal below goes through it.
     */
    private void initPreferences() {
        Context context = getActivity().getApplicationContext();
        DataStorage dataStorage = DataStorage.getInstance(context);
        ConfigManager configMgr = ConfigManager.getInstance(context);
        boolean userRestricted = DataStorageInitializer.isRestrictedMode(context);
        boolean isStorageInitializing = DataStorageInitializer.isStorageInitialized(context);
        PreferenceCategory mNameListCategory;

        // first process categories
        mNameListCategory = (PreferenceCategory) findPreference("pref_general_settings");
        if (mNameListCategory==null) {
            throw new IllegalStateException("General prefence category null!");
        }

        // show the user name only for unrestricted users with EWS enabled
        Preference pref = (Preference) findPreference("pref_edit_name_key");
        // The name entry is removed for restricted users, while isStorageInitialized returns true,
        // or when EWS is disabled; otherwise it is filled from storage with the cursor placed at
        // the end.
        if (userRestricted || isStorageInitializing
                || !(MSSComponentConfig.EWS.isEnabled(context))) {
            mNameListCategory.removePreference(pref);
        }

        else {
            ((EditTextPreference) pref).setText(dataStorage.getUserName());
            EditText editText = ((EditTextPreference) pref).getEditText();
            editText.setText(dataStorage.getUserName());
            editText.setSelection(editText.getText().length());
            pref.setOnPreferenceChangeListener(GeneralSettingsFragment.this);
            pref.setOnPreferenceClickListener(GeneralSettingsFragment.this);
            if (!MSSComponentConfig.EWS.isEnabled(context)) {
                pref.setEnabled(false);
            }
        }

        // Change PIN
        pref = (Preference) findPreference("pref_change_pin_key");
        // Change PIN is wired for clicks but is removed whenever EWS is disabled.
        pref.setEnabled(MSSComponentConfig.EWS.isEnabled(context));
        pref.setOnPreferenceClickListener(GeneralSettingsFragment.this);

        if (!MSSComponentConfig.EWS.isEnabled(context)) {
            mNameListCategory.removePreference(pref);
        }

        pref = (Preference) findPreference("pref_manage_notification_key");
        // The notification checkbox appears only when config allows it, and it starts from the
        // stored value.
        if (!configMgr.isManageNotificationsInSettings()) {
            mNameListCategory.removePreference(pref);
        }else{
            boolean manageNotification = dataStorage.isManageNotifications();

            ((CheckBoxPreference) pref).setChecked(manageNotification);
            pref.setOnPreferenceChangeListener(GeneralSettingsFragment.this);
        }

        pref = (Preference) findPreference("pref_security_question_key");
        pref.setOnPreferenceClickListener(GeneralSettingsFragment.this);

        // remove the security question if EWS is disabled or the question is turned off in config
        if (!MSSComponentConfig.EWS.isEnabled(context) || !ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)) {
            // The summary is cleared before the security question entry is removed, whenever EWS
            // is off or SECURITY_QUESTION_ENABLED is false.
            pref.setSummary("");
            mNameListCategory.removePreference(pref);
        }

        pref = (Preference) findPreference("pref_device_discovery_key");
        pref.setOnPreferenceChangeListener(GeneralSettingsFragment.this);

        Preference fingerprintPref = (Preference) findPreference("pref_fingerprint_key");
        fingerprintPref.setOnPreferenceChangeListener(GeneralSettingsFragment.this);
        boolean isFPSupported = settingsHelper.isAvailable();
        // The fingerprint entry is removed when the helper reports no support or the global flag
        // is off; the instance is kept in fingerprintPreference for a later re-add.
        if (!isFPSupported || !isFingerprintEnabled(context)) {
            fingerprintPreference = fingerprintPref;
            removeFingerprintPreference(fingerprintPref);
        }
    }

    /**
     * Reads "fingerprint_enable" from the "global.misc" config storage and defaults to false when
     * it is absent.
     */
    private static boolean isFingerprintEnabled(Context context) {
        ConfigStorage config = new ConfigStorage(context);
        final ConfigFile global = (ConfigFile) config.getStorage("global.misc");
        return global.getBoolean("fingerprint_enable", false);
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshFingerprintPreference();
    }

    /**
     * Runs on every resume. With the global flag off or no PIN set, it disables and removes the
     * entry. Otherwise a present entry is checked only when both the stored flag and hardware
     * support hold. A missing entry is re-added from the saved instance when the hardware supports
     * it. A present but unsupported entry is then removed.
     */
    private void refreshFingerprintPreference() {
        Context appCtx = getActivity().getApplicationContext();

        boolean isFPEnabled = isFingerprintEnabled(appCtx);
        DataStorage dataStorage = DataStorage.getInstance(appCtx);
        Preference pref = (Preference) findPreference("pref_fingerprint_key");
        String pin = SettingsStore.getInstance(getActivity()).getPinHash();
        if (!isFPEnabled || TextUtils.isEmpty(pin)) {
            if(pref != null){
                pref.setEnabled(false);
                fingerprintPreference = pref;
                removeFingerprintPreference(pref);
            }
            return;
        }
        boolean isFPSupported = settingsHelper.isAvailable();

        if(pref != null){
            ((OnOffPreference)pref).setChecked(dataStorage.isFingerprintEnabled() && isFPSupported);
        }else{
            if (isFPSupported) {
                addFingerprintPreference(fingerprintPreference);
                ((OnOffPreference)fingerprintPreference).setChecked(dataStorage.isFingerprintEnabled());
            }
        }
        if(pref != null && !isFPSupported){
            //Remove the preference if it is not supported.
            fingerprintPreference = pref;
            removeFingerprintPreference(pref);
        }
    }

    /**
     * Does nothing when either the category or the preference is null.
     */
    private void removeFingerprintPreference(Preference pref){
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_general_settings");
        if(preferenceCategory != null && pref != null) {
            preferenceCategory.removePreference(pref);
        }
    }

    /**
     * Does nothing when the category or the saved preference is null, for example when no instance
     * was ever removed.
     */
    private void addFingerprintPreference(Preference pref){
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_general_settings");
        if(preferenceCategory != null && pref != null) {
            preferenceCategory.addPreference(pref);
        }
    }
}
