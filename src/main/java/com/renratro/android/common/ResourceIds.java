/*
 * Gives the common code fixed names for the app's generated resource ids, grouped in nested
 * classes by kind: raw files, layouts, view ids, strings and one drawable. Each constant copies an
 * id from the generated R class or from the platform's android.R. Callers therefore compile
 * against these names even where the real resource name differs, as with legacy_config and
 * legacy_ok. The class holds only constants and cannot be instantiated.
 */
package com.renratro.android.common;

import com.renratro.android.verizon.vms.R;

/**
 * The resources that the common code uses, by the names it knows them under.
 */
public final class ResourceIds
{
    /**
     * The private constructor blocks instances, because the class exists only for its nested
     * constants.
     */
    private ResourceIds()
    {
    }

    /**
     * Raw resources. config is the file that ConfigPropertiesProvider loads as Java properties.
     */
    public static final class raw
    {
        /**
         * Resolves to legacy_config, so renaming that raw file means changing this line, not the
         * callers.
         */
        public static final int config = R.raw.legacy_config;
        public static final int logger = R.raw.legacy_logger;
    }

    /**
     * Layouts that the shared screens inflate, such as the header, help, about and device admin
     * screens.
     */
    public static final class Layout
    {
        public static final int layout_alert_dialog = R.layout.layout_alert_dialog;
        public static final int application_header = R.layout.application_header;
        public static final int layout_mainhelp = R.layout.layout_mainhelp;
        public static final int layout_mainhelp_details = R.layout.layout_mainhelp_details;
        public static final int layout_about = R.layout.layout_about;
        public static final int layout_device_admin_screen = R.layout.layout_device_admin_screen;
    }

    /**
     * View ids. HelpClickListener compares taps against the help_* ids here, and the order of
     * those ids in its TOPICS array sets the topic number it sends.
     */
    public static final class Id
    {
        public static final int application_header = R.id.application_header;
        public static final int application_header_divider = R.id.application_header_divider;
        public static final int application_header_help_imageview = R.id.application_header_help_imageview;
        public static final int application_header_home_imageview = R.id.application_header_home_imageview;
        public static final int application_header_imageview = R.id.application_header_imageview;
        public static final int help_about = R.id.help_about;
        public static final int help_app_assist = R.id.help_app_assist;
        public static final int help_app_overview = R.id.help_app_overview;
        public static final int help_details_body = R.id.help_details_body;
        public static final int help_details_title = R.id.help_details_title;
        public static final int help_location = R.id.help_location;
        public static final int help_security = R.id.help_security;
        public static final int help_support = R.id.help_support;
        public static final int help_sync = R.id.help_sync;
        public static final int help_website = R.id.help_website;
        public static final int url = R.id.url;
        public static final int version = R.id.version;
        public static final int ViewAndActivate = R.id.ViewAndActivate;
    }

    /**
     * Named Str because a nested class named String would shadow java.lang.String inside
     * ResourceIds.
     */
    public static final class Str
    {
        public static final int error = R.string.error;
        /**
         * Points at legacy_ok, not at a resource named ok.
         */
        public static final int ok = R.string.legacy_ok;
        public static final int application_error_title = R.string.application_error_title;
        public static final int subscription_error_message_cancelled = R.string.subscription_error_message_cancelled;
        public static final int subscription_error_message_server_cancelled = R.string.subscription_error_message_server_cancelled;
        public static final int about_screen_version = R.string.about_screen_version;
        public static final int help_screen_app_overview = R.string.help_screen_app_overview;
        public static final int help_screen_app_overview_details = R.string.help_screen_app_overview_details;
        public static final int help_screen_security = R.string.help_screen_security;
        public static final int help_screen_security_details = R.string.help_screen_security_details;
        public static final int help_screen_sync = R.string.help_screen_sync;
        public static final int help_screen_sync_details = R.string.help_screen_sync_details;
        public static final int help_screen_location = R.string.help_screen_location;
        public static final int help_screen_location_details = R.string.help_screen_location_details;
        public static final int help_screen_app_assist = R.string.help_screen_app_assist;
        public static final int help_screen_app_assist_details = R.string.help_screen_app_assist_details;
        public static final int help_screen_support = R.string.help_screen_support;
        /**
         * The support topic's details text is help_screen_mts_details, not a
         * help_screen_support_details entry.
         */
        public static final int help_screen_mts_details = R.string.help_screen_mts_details;
        public static final int help_screen_website = R.string.help_screen_website;
        public static final int help_screen_website_details = R.string.help_screen_website_details;
        public static final int device_admin_text_activate = R.string.device_admin_text_activate;
        public static final int device_admin_disable_warning = R.string.device_admin_disable_warning;
        public static final int error_mdn_change = R.string.error_mdn_change;
    }

    /**
     * Drawables. The single entry comes from the platform's android.R, not from the app's R.
     */
    public static final class Drawable2
    {
        public static final int icon_dialog_warning = android.R.drawable.ic_dialog_alert;
    }
}
