package com.renratro.android.sync;

/**
 * The resources the sync screens use, by the names they know them under.
 */
public final class SyncResources
{
    private SyncResources()
    {
    }

    public static final class layout
    {
        public static final int sync_settings = R.layout.sync_settings;
        public static final int backup_spinner_dropdown_item = R.layout.backup_spinner_dropdown_item;
    }

    public static final class array
    {
        public static final int automatic_sync_frequency = R.array.automatic_sync_frequency;
        public static final int STRINGARRAY_DAY = R.array.STRINGARRAY_DAY;
        public static final int battery_level_values = R.array.battery_level_values;
        public static final int connection_type_values = R.array.connection_type_values;
    }

    public static final class id
    {
        public static final int spinner_connection_type = R.id.spinner_connection_type;
        public static final int sync_settings_automatic_syncs_spinner = R.id.sync_settings_automatic_syncs_spinner;
        public static final int spinner_scan_day = R.id.spinner_scan_day;
        public static final int spinner_scan_battery_level = R.id.spinner_scan_battery_level;
        public static final int scan_day_layout = R.id.scan_day_layout;
        public static final int sync_settings_time_description = R.id.sync_settings_time_description;
        public static final int contacts_checkbox = R.id.contacts_checkbox;
        public static final int pictures_checkbox = R.id.pictures_checkbox;
        public static final int videos_checkbox = R.id.videos_checkbox;
        public static final int sync_settings_save_button = R.id.sync_settings_save_button;
        public static final int sync_settings_cancel_button = R.id.sync_settings_cancel_button;
    }
}
