/*
 * Maps the names the v1 provisioning screens use to the ids of the generated R class. The
 * constants are grouped in nested classes named like R's own (layout, id, string, array, integer,
 * drawable), so a screen writes UiResources.id.button_ok where it would write R.id.button_ok. The
 * layout, id, array, integer and drawable groups keep R's names, while the string group renames
 * several. Renaming or removing a resource therefore needs the matching line here changed as well,
 * or this class stops compiling.
 */
package com.renratro.android.common.ui.v1;

import com.renratro.android.verizon.vms.R;

/**
 * The resources of the v1 provisioning screens, by the names those screens know them under.
 */
public final class UiResources
{
    /**
     * Holds only constants, so it is never instantiated.
     */
    private UiResources()
    {
    }

    /**
     * Layout resource ids, used to inflate the screens' views.
     */
    public static final class layout
    {
        public static final int layout_error = R.layout.layout_error;
        public static final int layout_prov_error = R.layout.layout_prov_error;
        public static final int splash = R.layout.splash;
        public static final int layout_welcome = R.layout.layout_welcome;
        public static final int layout_account_iden = R.layout.layout_account_iden;
        public static final int layout_appflow = R.layout.layout_appflow;
        public static final int layout_termsconditions = R.layout.layout_termsconditions;
        public static final int security_questions = R.layout.security_questions;
        public static final int security_question_item = R.layout.security_question_item;
    }

    /**
     * View ids. An id only finds a view inside a layout that declares it, so looking one up in
     * another screen's layout returns null.
     */
    public static final class id
    {
        public static final int textview_error_code = R.id.textview_error_code;
        public static final int textview_error_message = R.id.textview_error_message;
        public static final int button_ok = R.id.button_ok;
        public static final int error_title = R.id.error_title;
        public static final int error_details = R.id.error_details;
        public static final int button_back = R.id.button_back;
        /**
         * AclEventLogger compares the clicked view's id with button_welcome and button_try_again
         * to choose results 1001 and 1002; any other view, button_back included, gives 1003.
         */
        public static final int button_welcome = R.id.button_welcome;
        public static final int button_try_again = R.id.button_try_again;
        public static final int line = R.id.line;
        public static final int splash_progress = R.id.splash_progress;
        public static final int splash_status_textview = R.id.splash_status_textview;
        public static final int button_newuser = R.id.button_newuser;
        public static final int button_returnuser = R.id.button_returnuser;
        public static final int ai_button_back = R.id.ai_button_back;
        public static final int ai_button_next = R.id.ai_button_next;
        public static final int ai_email_info_for = R.id.ai_email_info_for;
        public static final int ai_email_label = R.id.ai_email_label;
        public static final int ai_email_value = R.id.ai_email_value;
        public static final int ai_password_confirm_value = R.id.ai_password_confirm_value;
        public static final int ai_password_label = R.id.ai_password_label;
        public static final int ai_password_value = R.id.ai_password_value;
        public static final int ai_phone_info = R.id.ai_phone_info;
        public static final int ai_phone_info_more = R.id.ai_phone_info_more;
        public static final int ai_phone_info_return_user = R.id.ai_phone_info_return_user;
        public static final int title_account_identification = R.id.title_account_identification;
        public static final int imageView_spinner = R.id.imageView_spinner;
        public static final int security_question_answer_value = R.id.security_question_answer_value;
        public static final int security_question_back = R.id.security_question_back;
        public static final int security_question_ok = R.id.security_question_ok;
        public static final int security_question_spinner = R.id.security_question_spinner;
        public static final int tc_button_accept = R.id.tc_button_accept;
        public static final int tc_button_decline = R.id.tc_button_decline;
        public static final int termcondition_cb = R.id.termcondition_cb;
        public static final int textview_Identified_Back = R.id.textview_Identified_Back;
        public static final int textview_termconditoin_line1 = R.id.textview_termconditoin_line1;
    }

    /**
     * String resource ids. The uppercase constants add a STRING_ prefix to R's lowercase name, for
     * example STRING_EMAIL_WARNING maps to email_warning, so search the resources by the
     * right-hand name, not by the constant.
     */
    public static final class string
    {
        /**
         * LOGIN_PROGRESS maps to legacy_login_progress, not to a string named login_progress.
         */
        public static final int LOGIN_PROGRESS = R.string.legacy_login_progress;
        public static final int STRING_APP_FLOW_NAME = R.string.app_flow_name;
        public static final int STRING_AV_TITLE = R.string.av_title;
        public static final int STRING_CONFIRM_PIN = R.string.confirm_pin;
        public static final int STRING_EMAIL_VALUE_RETURN_USER_HINT = R.string.email_value_return_user_hint;
        public static final int STRING_EMAIL_WARNING = R.string.email_warning;
        public static final int STRING_ENTER_PASSWORD = R.string.enter_password;
        public static final int STRING_PASSWORD_HINT = R.string.password_hint;
        public static final int STRING_PASSWORD_RETURN_USER_HINT = R.string.password_return_user_hint;
        public static final int STRING_PHONE_INFO = R.string.phone_info;
        public static final int STRING_PHONE_INFO_RETURN_USER = R.string.phone_info_return_user;
        public static final int STRING_PIN_CONFIRM_WARNING = R.string.pin_confirm_warning;
        public static final int STRING_PIN_WARNING = R.string.pin_warning;
        public static final int app_flow_download_error = R.string.app_flow_download_error;
        public static final int app_flow_download_progress_message = R.string.app_flow_download_progress_message;
        public static final int app_flow_ok = R.string.app_flow_ok;
        public static final int security_question_answer_invalid = R.string.security_question_answer_invalid;
        public static final int security_question_answer_warning = R.string.security_question_answer_warning;
        /**
         * ERROR_CODE maps to error_screen_error_code, a different name from the constant.
         */
        public static final int ERROR_CODE = R.string.error_screen_error_code;
        /**
         * The prov_error entries come in sets matched by their suffixes, such as _title, _body and
         * _btn_ labels; changing one text does not touch the others in its set.
         */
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
        /**
         * The splash connection error dialog has its own title and message here.
         */
        public static final int splash_connection_error_dialog_title = R.string.splash_connection_error_dialog_title;
        public static final int splash_connection_error_dialog_message = R.string.splash_connection_error_dialog_message;
        /**
         * ok and okay are separate resources, so editing one does not change screens that use the
         * other.
         */
        public static final int ok = R.string.ok;
        public static final int okay = R.string.okay;
        public static final int application_error = R.string.application_error;
        public static final int retry = R.string.retry;
        public static final int cancel = R.string.cancel;
        public static final int unable_to_load_error_message = R.string.unable_to_load_error_message;
        public static final int partial_user_error_message = R.string.partial_user_error_message;
    }

    public static final class array
    {
        /**
         * An array resource id; it has to be read with the resources' array getters, not as a
         * single string.
         */
        public static final int stringarray_security_questions = R.array.stringarray_security_questions;
    }

    /**
     * These fields hold resource ids, not the PIN lengths themselves; the numbers have to be read
     * through the resources' getInteger, because comparing a PIN length with pin_length_min
     * directly would compare it against an id.
     */
    public static final class integer
    {
        public static final int pin_length_min = R.integer.pin_length_min;
        public static final int pin_length_max = R.integer.pin_length_max;
    }

    public static final class drawable
    {
        /**
         * The drawable id of the warning icon shown in dialogs.
         */
        public static final int icon_dialog_warning = R.drawable.icon_dialog_warning;
    }
}
