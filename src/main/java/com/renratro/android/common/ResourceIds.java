package com.renratro.android.common;

import com.renratro.android.verizon.vms.R;

/**
 * The resources that the common code uses, by the names it knows them under.
 */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class raw
    {
        public static final int config = R.raw.legacy_config;
        public static final int logger = R.raw.legacy_logger;
    }

    public static final class Layout
    {
        public static final int layout_alert_dialog = R.layout.layout_alert_dialog;
    }

    public static final class Str
    {
        public static final int error = R.string.error;
        public static final int ok = R.string.legacy_ok;
        public static final int application_error_title = R.string.application_error_title;
        public static final int subscription_error_message_cancelled = R.string.subscription_error_message_cancelled;
        public static final int subscription_error_message_server_cancelled = R.string.subscription_error_message_server_cancelled;
    }

    public static final class Drawable2
    {
        public static final int icon_dialog_warning = android.R.drawable.ic_dialog_alert;
    }
}
