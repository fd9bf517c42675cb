package com.renratro.android.common.ui.v1;

import com.renratro.android.verizon.vms.R;

/**
 * The resources of the v1 provisioning screens, by the names those screens know them under.
 */
public final class UiResources
{
    private UiResources()
    {
    }

    public static final class layout
    {
        public static final int layout_error = R.layout.layout_error;
        public static final int layout_prov_error = R.layout.layout_prov_error;
        public static final int splash = R.layout.splash;
    }

    public static final class id
    {
        public static final int textview_error_code = R.id.textview_error_code;
        public static final int textview_error_message = R.id.textview_error_message;
        public static final int button_ok = R.id.button_ok;
        public static final int error_title = R.id.error_title;
        public static final int error_details = R.id.error_details;
        public static final int button_back = R.id.button_back;
        public static final int button_welcome = R.id.button_welcome;
        public static final int button_try_again = R.id.button_try_again;
        public static final int line = R.id.line;
        public static final int splash_progress = R.id.splash_progress;
        public static final int splash_status_textview = R.id.splash_status_textview;
    }

    public static final class string
    {
        public static final int ERROR_CODE = R.string.error_screen_error_code;
        public static final int prov_error_account_exists_title = R.string.prov_error_account_exists_title;
        public static final int prov_error_account_exists_body_new_user_same_email = R.string.prov_error_account_exists_body_new_user_same_email;
        public static final int prov_error_account_exists_body_new_user_same_mdn = R.string.prov_error_account_exists_body_new_user_same_mdn;
        public static final int prov_error_btn_return_user = R.string.prov_error_btn_return_user;
        public static final int prov_error_account_invalid_title = R.string.prov_error_account_invalid_title;
        public static final int prov_error_account_invalid_body = R.string.prov_error_account_invalid_body;
        public static final int prov_error_account_invalid_entry_title = R.string.prov_error_account_invalid_entry_title;
        public static final int prov_error_account_invalid_entry_body = R.string.prov_error_account_invalid_entry_body;
        public static final int prov_error_account_invalid_entry_body_last = R.string.prov_error_account_invalid_entry_body_last;
        public static final int prov_error_btn_new_user = R.string.prov_error_btn_new_user;
        public static final int prov_error_no_phone_number_body = R.string.prov_error_no_phone_number_body;
        public static final int prov_error_btn_close_app = R.string.prov_error_btn_close_app;
        public static final int prov_error_sms_opt_out = R.string.prov_error_sms_opt_out;
        public static final int prov_error_sms_opt_out_suspended = R.string.prov_error_sms_opt_out_suspended;
        public static final int prov_error_account_locked = R.string.prov_error_account_locked;
        public static final int prov_error_account_locked_body = R.string.prov_error_account_locked_body;
        public static final int prov_error_account_cancelled = R.string.prov_error_account_cancelled;
        public static final int prov_error_account_cancelled_body = R.string.prov_error_account_cancelled_body;
        public static final int splash_connection_error_dialog_title = R.string.splash_connection_error_dialog_title;
        public static final int splash_connection_error_dialog_message = R.string.splash_connection_error_dialog_message;
        public static final int ok = R.string.ok;
        public static final int okay = R.string.okay;
        public static final int application_error = R.string.application_error;
        public static final int retry = R.string.retry;
        public static final int cancel = R.string.cancel;
        public static final int unable_to_load_error_message = R.string.unable_to_load_error_message;
        public static final int partial_user_error_message = R.string.partial_user_error_message;
    }

    public static final class drawable
    {
        public static final int icon_dialog_warning = R.drawable.icon_dialog_warning;
    }
}
