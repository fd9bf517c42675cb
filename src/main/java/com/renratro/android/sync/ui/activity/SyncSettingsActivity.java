/*
 * Shows a settings screen for automatic sync, where the user picks frequency, weekday, minimum
 * battery level, connection type and which media kinds to sync. Each spinner or checkbox group has
 * a listener object that starts from the stored AppSettings2 value and then tracks the user's
 * choice. After every change, updateSaveButtonState compares all five tracked values with storage
 * and enables Save only when something differs. Saving writes the values back, rebuilds alarms if
 * the schedule changed, and broadcasts a connection-type change. It then makes sure the sync
 * service runs, closes the screen, and may offer a survey.
 */
package com.renratro.android.sync.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.common.activity.HelpActivity;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.common.service.beans.BackupSyncService;
import com.renratro.android.sync.SyncResources;
import com.renratro.android.sync.util.SyncAlarmHelper;
import com.renratro.android.sync.util.SyncSurveyHelper;
import com.renratro.android.util.enums.AutoSyncBatteryLevel;
import com.renratro.android.util.enums.AutoSyncConnectionTypes;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ServiceUtil;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Holds one listener per setting group. updateSaveButtonState reads all five listeners, so none
 * may be null when any spinner callback fires; the setup order in onCreate and where each listener
 * is attached follow from this.
 */
public class SyncSettingsActivity extends BaseActivityWithApplicationHeader
{
    private static final Logger logger = LoggerFactory.getLogger(SyncSettingsActivity.class);

    private FrequencyListener frequencyListener;
    private DayOfWeekListener dayOfWeekListener;
    private BatteryLevelListener batteryLevelListener;
    private FileTypesListener fileTypesListener;
    private ConnectionTypeListener connectionTypeListener;

    /**
     * Frequency as stored when the screen was built. SaveSettingsListener compares it with the
     * saved frequency so the survey appears only on a change from another value to NEVER.
     */
    private AutoSyncFrequency initialFrequency;

    @Override
    public Class<?> getHelpActivityClass()
    {
        return HelpActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(SyncResources.layout.sync_settings);

        // The help icon is shown unless the configuration entry turns it off; a missing entry
        // falls back to true.
        updateHeader(true, true, ConfigurationManager.getInstance().get(
                "Android_SyncSettingsActivity_ShouldShowHelpIcon", Boolean.class, true));

        // Order matters: the frequency, day and battery spinners attach their listeners only after
        // setSelection, and connection type comes last, so all five listeners exist before any
        // callback can reach updateSaveButtonState.
        setupFrequencySpinner();
        setupDaySpinner();
        setupBatteryLevelSpinner();
        setupFileTypeCheckboxes();
        setupConnectionTypeSpinner();
    }

    /**
     * Builds the connection-type spinner and preselects the stored value. Position 0 is ALL_TYPES
     * and position 1 is WIFI, matching ConnectionTypeListener's decoding and the order of
     * connection_type_values.
     */
    private void setupConnectionTypeSpinner()
    {

        connectionTypeListener = new ConnectionTypeListener();
        ArrayAdapter<CharSequence> connectionTypeAdapter = ArrayAdapter.createFromResource(this,
                SyncResources.array.connection_type_values, SyncResources.layout.backup_spinner_dropdown_item);
        connectionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner connectionTypeSpinner = findViewById(SyncResources.id.spinner_connection_type);

        connectionTypeSpinner.setAdapter(connectionTypeAdapter);
        // Attaching before setSelection is allowed here because this setup runs last, so the other
        // four listeners already exist if the callback fires immediately.
        connectionTypeSpinner.setOnItemSelectedListener(connectionTypeListener);

        // Any stored value other than ALL_TYPES or WIFI, such as NONE, falls through and shows
        // position 0.
        int selecteIndex = 0;
        AutoSyncConnectionTypes selectedItem = AppSettings2.getInstance(getApplicationContext())
                .getAutoSyncConnectionTypes(null);
        if (selectedItem == AutoSyncConnectionTypes.ALL_TYPES)
        {
            selecteIndex = 0;
        }
        else if (selectedItem == AutoSyncConnectionTypes.WIFI)
        {
            selecteIndex = 1;
        }

        connectionTypeSpinner.setSelection(selecteIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The click listeners are installed on every resume, so each return to the screen gets a
        // fresh instance of each.
        getCancelButton().setOnClickListener(new CancelListener());

        getSaveButton().setOnClickListener(new SaveSettingsListener());
        // save button is enabled when the following change:
        // 1. the automatic sync frequency
        // 2. the day of the week
        // 3. the battery level
        // 4. the file type selection
        // 5. the connection type
        getSaveButton().setEnabled(false);
    }

    /**
     * Builds the frequency spinner: DAILY is position 0, WEEKLY is 1 and NEVER is 2. Any other
     * stored value shows position 0. These positions must match the resource array and
     * AutoSyncFrequency.generateAutoSyncFrequencyFromIndex, which FrequencyListener uses to decode
     * them.
     */
    private void setupFrequencySpinner()
    {
        frequencyListener = new FrequencyListener();
        ArrayAdapter<CharSequence> frequencyAdapter = ArrayAdapter.createFromResource(this,
                SyncResources.array.automatic_sync_frequency, SyncResources.layout.backup_spinner_dropdown_item);
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner syncFrequencySpinner = findViewById(SyncResources.id.sync_settings_automatic_syncs_spinner);
        syncFrequencySpinner.setAdapter(frequencyAdapter);

        int selectedIndex = 0;
        AppSettings2 settingsManager = AppSettings2.getInstance(getApplicationContext());

        // Captured once here, so later saves on this screen do not move the baseline used for the
        // survey decision.
        initialFrequency = settingsManager.getAutoSyncFrequency();

        if (settingsManager.getAutoSyncFrequency() == AutoSyncFrequency.DAILY)
        {
            selectedIndex = 0;
        }
        else if (settingsManager.getAutoSyncFrequency() == AutoSyncFrequency.WEEKLY)
        {
            selectedIndex = 1;
        }
        else if (settingsManager.getAutoSyncFrequency() == AutoSyncFrequency.NEVER)
        {
            selectedIndex = 2;
        }
        syncFrequencySpinner.setSelection(selectedIndex);
        // Set after the selection: the host calls the listener at once on a selection, before the
        // other listeners exist (a device calls it after layout).
        syncFrequencySpinner.setOnItemSelectedListener(frequencyListener);
    }

    /**
     * Builds the weekday spinner with SUNDAY at position 0 through SATURDAY at position 6. For
     * example, a stored WEDNESDAY selects position 3, and DayOfWeekListener decodes 3 back through
     * generateAutoSyncDayOfWeekFromIndex. An unmatched value shows Sunday.
     */
    private void setupDaySpinner()
    {
        dayOfWeekListener = new DayOfWeekListener();
        ArrayAdapter<CharSequence> dayAdapter = ArrayAdapter.createFromResource(this,
                SyncResources.array.STRINGARRAY_DAY, SyncResources.layout.backup_spinner_dropdown_item);
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner dayOfWeekSpinner = findViewById(SyncResources.id.spinner_scan_day);
        dayOfWeekSpinner.setAdapter(dayAdapter);

        int selectedIndex = 0;
        AppSettings2 settingsManager = AppSettings2.getInstance(getApplicationContext());

        if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.SUNDAY)
        {
            selectedIndex = 0;
        }
        else if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.MONDAY)
        {
            selectedIndex = 1;
        }
        else if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.TUESDAY)
        {
            selectedIndex = 2;
        }
        else if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.WEDNESDAY)
        {
            selectedIndex = 3;
        }
        else if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.THURSDAY)
        {
            selectedIndex = 4;
        }
        else if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.FRIDAY)
        {
            selectedIndex = 5;
        }
        else if (settingsManager.getAutoSyncDayOfWeek() == AutoSyncDayOfWeek.SATURDAY)
        {
            selectedIndex = 6;
        }
        dayOfWeekSpinner.setSelection(selectedIndex);
        // Set after the selection: the host calls the listener at once on a selection, before the
        // other listeners exist (a device calls it after layout).
        dayOfWeekSpinner.setOnItemSelectedListener(dayOfWeekListener);
    }

    /**
     * Builds the battery spinner with TEN, FIFTEEN and TWENTY at positions 0, 1 and 2, the same
     * positions BatteryLevelListener decodes. Any other stored value shows position 0.
     */
    private void setupBatteryLevelSpinner()
    {
        batteryLevelListener = new BatteryLevelListener();
        ArrayAdapter<CharSequence> batteryLevelAdapter = ArrayAdapter.createFromResource(this,
                SyncResources.array.battery_level_values, SyncResources.layout.backup_spinner_dropdown_item);
        batteryLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner batteryLevelSpinner = findViewById(SyncResources.id.spinner_scan_battery_level);
        batteryLevelSpinner.setAdapter(batteryLevelAdapter);

        int selectedIndex = 0;
        AppSettings2 settingsManager = AppSettings2.getInstance(getApplicationContext());

        if (settingsManager.getAutoSyncBatteryLevel() == AutoSyncBatteryLevel.TEN)
        {
            selectedIndex = 0;
        }
        else if (settingsManager.getAutoSyncBatteryLevel() == AutoSyncBatteryLevel.FIFTEEN)
        {
            selectedIndex = 1;
        }
        else if (settingsManager.getAutoSyncBatteryLevel() == AutoSyncBatteryLevel.TWENTY)
        {
            selectedIndex = 2;
        }
        batteryLevelSpinner.setSelection(selectedIndex);
        // Set after the selection: the host calls the listener at once on a selection, before the
        // other listeners exist (a device calls it after layout).
        batteryLevelSpinner.setOnItemSelectedListener(batteryLevelListener);
    }

    /**
     * Ticks the contacts, pictures and videos boxes to match the stored combination. For example,
     * CONTACTS_VIDEOS ticks contacts and videos and leaves pictures as laid out. Any unmatched
     * value, such as NONE, clears all three.
     */
    private void setupFileTypeCheckboxes()
    {
        fileTypesListener = new FileTypesListener();

        // These are click listeners, and setChecked below does not fire them. FileTypesListener
        // therefore keeps the stored value from its constructor until the user taps a box.
        getContactsCheckBox().setOnClickListener(fileTypesListener);
        getPicturesCheckBox().setOnClickListener(fileTypesListener);
        getVideosCheckBox().setOnClickListener(fileTypesListener);

        AutoSyncFileTypes selectedItems = AppSettings2.getInstance(getApplicationContext()).getAutoSyncFileTypes();

        if (selectedItems == AutoSyncFileTypes.CONTACTS_IMAGES_VIDEOS)
        {
            getContactsCheckBox().setChecked(true);
            getPicturesCheckBox().setChecked(true);
            getVideosCheckBox().setChecked(true);
        }
        else if (selectedItems == AutoSyncFileTypes.CONTACTS_IMAGES)
        {
            getContactsCheckBox().setChecked(true);
            getPicturesCheckBox().setChecked(true);
        }
        else if (selectedItems == AutoSyncFileTypes.CONTACTS_VIDEOS)
        {
            getContactsCheckBox().setChecked(true);
            getVideosCheckBox().setChecked(true);
        }
        else if (selectedItems == AutoSyncFileTypes.IMAGES_VIDEOS)
        {
            getPicturesCheckBox().setChecked(true);
            getVideosCheckBox().setChecked(true);
        }
        else if (selectedItems == AutoSyncFileTypes.CONTACTS)
        {
            getContactsCheckBox().setChecked(true);
        }
        else if (selectedItems == AutoSyncFileTypes.IMAGES)
        {
            getPicturesCheckBox().setChecked(true);
        }
        else if (selectedItems == AutoSyncFileTypes.VIDEOS)
        {
            getVideosCheckBox().setChecked(true);
        }
        else
        {
            getContactsCheckBox().setChecked(false);
            getPicturesCheckBox().setChecked(false);
            getVideosCheckBox().setChecked(false);
        }
    }

    /**
     * Decides whether Save is enabled. It stays off while no file type or no connection type is
     * selected, whatever else changed. Otherwise any difference from storage enables it. A day
     * difference counts only when the chosen frequency is not NEVER. For example, with NEVER
     * stored and still selected, moving the day from Monday to Tuesday leaves Save disabled.
     */
    private void updateSaveButtonState()
    {
        AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());

        boolean isButtonEnabled = false;
        if (fileTypesListener.getSelectedFileTypes() == AutoSyncFileTypes.NONE
                || connectionTypeListener.getSelectedConnectionType() == AutoSyncConnectionTypes.NONE)
        {
            isButtonEnabled = false;
        }
        else if ((frequencyListener.getSelectedFrequency() != settings.getAutoSyncFrequency())
                || ((dayOfWeekListener.getSelectedDayOfWeek() != settings.getAutoSyncDayOfWeek()) && (frequencyListener
                        .getSelectedFrequency() != AutoSyncFrequency.NEVER))
                || (batteryLevelListener.getSelectedBatteryLevel() != settings.getAutoSyncBatteryLevel())
                || (fileTypesListener.getSelectedFileTypes() != settings.getAutoSyncFileTypes())
                || (connectionTypeListener.getSelectedConnectionType() != settings.getAutoSyncConnectionTypes(null)))
        {
            isButtonEnabled = true;
        }

        getSaveButton().setEnabled(isButtonEnabled);

    }

    /**
     * The first argument controls the weekday row and the second the time description.
     * FrequencyListener passes View.VISIBLE or View.GONE.
     */
    private void setScanViewsVisibility(int scanDayVisibility, int scanTimeVisibility)
    {
        findViewById(SyncResources.id.scan_day_layout).setVisibility(scanDayVisibility);
        findViewById(SyncResources.id.sync_settings_time_description).setVisibility(scanTimeVisibility);
    }

    /**
     * Returns the AppSettings store, a different class from AppSettings2. The save path passes it
     * to SyncAlarmHelper.scheduleAlarms.
     */
    private AppSettings getSettingsManager()
    {
        return AppSettings.getInstance(getApplicationContext());
    }

    /**
     * Looks up the service class through ServiceLocator. ActionCounter starts sync only when
     * ServiceUtil reports that class as not running.
     */
    private void ensureServiceStarted()
    {
        if (!ServiceUtil.isServiceRunning(this,
                ServiceLocator.getInstance().getImplementation(BackupSyncService.class)))
        {
            ActionCounter.startSyncService(getApplicationContext());
        }
    }

    /**
     * Writes every selected value back to AppSettings2. Alarms are rebuilt only when the
     * frequency or day changed.
     */
    private final class SaveSettingsListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            AppSettings settings = getSettingsManager();
            AppSettings2 autoSyncSettings = AppSettings2.getInstance(getApplicationContext());
            // reset next back up in case the frequency changed
            if (autoSyncSettings.getAutoSyncFrequency() != frequencyListener.getSelectedFrequency()
                    || autoSyncSettings.getAutoSyncDayOfWeek() != dayOfWeekListener.getSelectedDayOfWeek())
            {

                // The new frequency and day must be written before the NEVER check below, which
                // reads the frequency back from storage.
                autoSyncSettings.setAutoSyncFrequency(frequencyListener.getSelectedFrequency());
                autoSyncSettings.setAutoSyncDayOfWeek(dayOfWeekListener.getSelectedDayOfWeek());

                Class alarmReceiver = ServiceLocator.getInstance().getImplementation(BaseAlarmReceiver.class);
                // the selected conditions have changed, now stop any alarms
                SyncAlarmHelper.cancelAlarms(
                        SyncSettingsActivity.this, alarmReceiver);
                
                //reset the next sync date
                autoSyncSettings.setNextAutoSyncDate((Date)null);
                
                // start new alarms
                if (autoSyncSettings.getAutoSyncFrequency() != AutoSyncFrequency.NEVER)
                {
                    SyncAlarmHelper.scheduleAlarms(SyncSettingsActivity.this, settings,
                        alarmReceiver);
                }
            }

            // Checked against the stored value before the write at 369 overwrites it. Otherwise a
            // change could never be detected and the broadcast would never be sent.
            if (autoSyncSettings.getAutoSyncConnectionTypes(null) != connectionTypeListener.getSelectedConnectionType())
            {
                Intent connectionSettingsChangedIntent = new Intent(Actions.CONNECTION_TYPE_CHANGED);
                SyncSettingsActivity.this.sendBroadcast(connectionSettingsChangedIntent);
            }


            // Connection type, battery level and file types are written on every save, whether or
            // not they changed.
            autoSyncSettings.setAutoSyncConnectionTypes(connectionTypeListener.getSelectedConnectionType());
            autoSyncSettings.setAutoSyncBatteryLevel(batteryLevelListener.getSelectedBatteryLevel());
            autoSyncSettings.setAutoSyncFileTypes(fileTypesListener.getSelectedFileTypes());

            logger.info("New Auto Sync Frequency: " + autoSyncSettings.getAutoSyncFrequency().name() + " " +
                    "New Auto Sync Day of Week: " + autoSyncSettings.getAutoSyncDayOfWeek().name() + " " + 
                    "New Auto Sync Battery Level: " + autoSyncSettings.getAutoSyncBatteryLevel().name() + " " +
                    "New Auto Sync File Types: " + autoSyncSettings.getAutoSyncFileTypes().name() + " " +
                    "New Auto Sync Connection Types: " + autoSyncSettings.getAutoSyncConnectionTypes(null).name());

            ensureServiceStarted();
            // finish only asks for the activity to close, so the survey check below still runs
            // with this activity as its context.
            finish();

            // Whenever a user sets the sync window from any value to never, we
            // offer to survey them
            if ((autoSyncSettings.getAutoSyncFrequency() == AutoSyncFrequency.NEVER)
                    && (initialFrequency != AutoSyncFrequency.NEVER))
            {
                SyncSurveyHelper.offerSurvey(SyncSettingsActivity.this);
            }

        }
    }

    private final class CancelListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    }

    /**
     * Tracks the file-type combination. It starts from storage and is recomputed from all three
     * checkbox states on each tap, so the order of taps does not matter, only the final ticks.
     */
    private final class FileTypesListener implements View.OnClickListener
    {
        private AutoSyncFileTypes selectedFileTypes;

        public FileTypesListener()
        {
            selectedFileTypes = AppSettings2.getInstance(getApplicationContext()).getAutoSyncFileTypes();
        }

        @Override
        public void onClick(View v)
        {
            selectedFileTypes = AutoSyncFileTypes.generateAutoSyncFileTypesFromCheckBoxValues(getContactsCheckBox()
                    .isChecked(), getPicturesCheckBox().isChecked(), getVideosCheckBox().isChecked());

            updateSaveButtonState();
        }

        public AutoSyncFileTypes getSelectedFileTypes()
        {
            return selectedFileTypes;
        }
    }

    /**
     * Turns battery spinner positions 0, 1 and 2 into TEN, FIFTEEN and TWENTY.
     */
    private final class BatteryLevelListener implements AdapterView.OnItemSelectedListener
    {
        private AutoSyncBatteryLevel selectedBatteryLevel;

        public BatteryLevelListener()
        {
            selectedBatteryLevel = AppSettings2.getInstance(getApplicationContext()).getAutoSyncBatteryLevel();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            switch (position)
            {
                case 0:
                    selectedBatteryLevel = AutoSyncBatteryLevel.TEN;
                    break;

                case 1:
                    selectedBatteryLevel = AutoSyncBatteryLevel.FIFTEEN;
                    break;

                case 2:
                    selectedBatteryLevel = AutoSyncBatteryLevel.TWENTY;
                    break;

                default:
                    // An unknown position only logs and keeps the previous level, but the save
                    // state is still recomputed.
                    logger.warn("Invalid item position: " + position);
                    break;
            }

            updateSaveButtonState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {}

        public AutoSyncBatteryLevel getSelectedBatteryLevel()
        {
            return selectedBatteryLevel;
        }
    }

    /**
     * Turns connection spinner positions 0 and 1 into ALL_TYPES and WIFI. An unknown position logs
     * and keeps the previous value, which may be NONE if that was stored, and NONE keeps Save
     * disabled.
     */
    private final class ConnectionTypeListener implements AdapterView.OnItemSelectedListener
    {
        private AutoSyncConnectionTypes selectedConnectionType;

        public ConnectionTypeListener()
        {
            selectedConnectionType = AppSettings2.getInstance(getApplicationContext())
                    .getAutoSyncConnectionTypes(null);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            switch (position)
            {
                case 0:
                    selectedConnectionType = AutoSyncConnectionTypes.ALL_TYPES;
                    break;

                case 1:
                    selectedConnectionType = AutoSyncConnectionTypes.WIFI;
                    break;

                default:
                    logger.warn("Invalid item position: " + position);
                    break;
            }

            updateSaveButtonState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {}

        public AutoSyncConnectionTypes getSelectedConnectionType()
        {
            return selectedConnectionType;
        }
    }

    /**
     * Tracks the weekday by letting AutoSyncDayOfWeek decode the spinner position, so the index
     * order must stay in step with setupDaySpinner.
     */
    private final class DayOfWeekListener implements AdapterView.OnItemSelectedListener
    {
        private AutoSyncDayOfWeek selectedDayOfWeek;

        public DayOfWeekListener()
        {
            selectedDayOfWeek = AppSettings2.getInstance(getApplicationContext()).getAutoSyncDayOfWeek();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            selectedDayOfWeek = AutoSyncDayOfWeek.generateAutoSyncDayOfWeekFromIndex(position);
            updateSaveButtonState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        // do nothing, not selected
        }

        public AutoSyncDayOfWeek getSelectedDayOfWeek()
        {
            return selectedDayOfWeek;
        }
    }

    /**
     * Tracks the frequency and switches the schedule rows to match it. WEEKLY shows both the
     * weekday row and the time text, DAILY shows only the time text, and any other value hides
     * both.
     */
    private final class FrequencyListener implements AdapterView.OnItemSelectedListener
    {
        private AutoSyncFrequency selectedFrequency;

        public FrequencyListener()
        {
            selectedFrequency = AppSettings2.getInstance(getApplicationContext()).getAutoSyncFrequency();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            selectedFrequency = AutoSyncFrequency.generateAutoSyncFrequencyFromIndex(position);
            // The save state is recomputed before the visibility change, using the newly decoded
            // frequency, which also decides whether a day difference counts.
            updateSaveButtonState();

            if (selectedFrequency == AutoSyncFrequency.WEEKLY)
            {
                setScanViewsVisibility(View.VISIBLE, View.VISIBLE);
            }
            else if (selectedFrequency == AutoSyncFrequency.DAILY)
            {
                setScanViewsVisibility(View.GONE, View.VISIBLE);
            }
            else
            {
                setScanViewsVisibility(View.GONE, View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        // do nothing, not selected
        }

        public AutoSyncFrequency getSelectedFrequency()
        {
            return selectedFrequency;
        }
    }

    /**
     * Each of these getters looks the view up again with findViewById instead of caching it, so
     * they work only after setContentView in onCreate.
     */
    private CheckBox getContactsCheckBox()
    {
        return (CheckBox) findViewById(SyncResources.id.contacts_checkbox);
    }

    private CheckBox getPicturesCheckBox()
    {
        return (CheckBox) findViewById(SyncResources.id.pictures_checkbox);
    }

    private CheckBox getVideosCheckBox()
    {
        return (CheckBox) findViewById(SyncResources.id.videos_checkbox);
    }

    private Button getSaveButton()
    {
        return (Button) findViewById(SyncResources.id.sync_settings_save_button);
    }

    private Button getCancelButton()
    {
        return (Button) findViewById(SyncResources.id.sync_settings_cancel_button);
    }
}
