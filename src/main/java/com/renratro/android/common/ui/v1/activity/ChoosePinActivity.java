/*
 * Collects an email or account id and a PIN, plus a PIN confirmation for new users, then moves
 * provisioning forward. onCreate reads the mode flags from the intent, prepares the fields and
 * input filters, and sets up either the new-user or the return-user layout. On Next, the input is
 * validated and saved to AppSettings. The activity then starts the next activity for a result,
 * ApplicationFlowActivity by default, or runs a ChoosePinTask if no next activity resolves.
 * onActivityResult routes by result code: 2000 and 101 go back to the caller, 2002 opens security
 * questions or terms, and 2001 opens the provisioning error screen. Protected hooks let subclasses
 * change layouts, ids, strings and the task.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.common.ui.v1.task.ChoosePinTask;
import com.renratro.android.common.util.AppStrings;
import com.renratro.android.common.util.PrefsHelper;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.servicecommon.ama.service.request.param.FlowParam;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.toast.ToastUtil;
import com.renratro.android.util.util.InputCharFilter;
import com.renratro.android.util.util.StringValidator;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import java.util.Locale;

public class ChoosePinActivity extends BaseActivityWithApplicationHeader {

    private static final Logger log3 = LoggerFactory.getLogger(ChoosePinActivity.class);

    /**
     * Passed to the task in runTask only when newUser is true and this is non-null.
     */
    protected FlowParam[] extraParams = null;

    /**
     * usesEmail and usesAccountId decide what the email field holds and how validateInput checks
     * it; all of these are set from intent extras in onCreate.
     */
    protected boolean usesEmail = false;
    protected boolean newUser = true;
    protected String nextScreen = null;
    protected boolean usesAccountId = false;
    protected AppSettings accountSettings = null;
    /**
     * confirmField stays null for return users because findConfirmField returns null when newUser
     * is false, and validateInput then skips both confirmation checks.
     */
    EditText pinField;
    EditText confirmField;
    private Button nextButton;
    private Button backButton;
    private EditText emailField;
    private TextView emailLabel;
    /**
     * Receives message 1000 after PIN validation failures and is also given to the task in
     * runTask.
     */
    private final Handler handler = new ChoosePinHandler(this);
    private final UITracker tracker = UITrackerRepository.Instance.getTracker(this);

    protected int getLayoutId() {
        return UiResources.layout.layout_account_iden;
    }

    protected int getApplicationHeaderView() {
        return UiResources.id.ai_button_back;
    }
    
    protected Button findNextButton() {
        return (Button) findViewById(getNextButtonId());
    }

    protected Button findBackButton() {
        return (Button) findViewById(getApplicationHeaderView());
    }

    protected int getNextButtonId() {
        return UiResources.id.ai_button_next;
    }

    protected EditText findEmailField() {
        return (EditText) findViewById(UiResources.id.ai_email_value);
    }

    protected EditText findPasswordField() {
        return (EditText) findViewById(UiResources.id.ai_password_value);
    }

    /**
     * The result depends on newUser at the moment of the call; after setupReturnUserUi sets it to
     * false, later calls such as the one in onClick return null.
     */
    protected EditText findConfirmField() {
        EditText confirmPass = null;
        if (newUser) {
            confirmPass = findViewById(UiResources.id.ai_password_confirm_value);
        }
        return confirmPass;
    }

    protected TextView findEmailLabel() {
        return (TextView) findViewById(UiResources.id.ai_email_label);
    }

    protected int getEmailWarningId() {
        return UiResources.string.STRING_EMAIL_WARNING;
    }

    protected int getInvalidEmailErrorId() {
        // The default 0 is passed unchanged to showErrorCode when account-id validation fails.
        return 0;
    }
    
    /**
     * The minimum and maximum come from integer resources and fill the warning's format arguments.
     */
    protected String getPinWarning() {
        return getString(UiResources.string.STRING_PIN_WARNING, getPinMinLength(), getPinMaxLength());
    }

    protected int getPinConfirmWarningId() {
        return UiResources.string.STRING_PIN_CONFIRM_WARNING;
    }
    
    protected String getPasswordHint() {
        return getString(UiResources.string.STRING_PASSWORD_HINT, getPinMinLength(), getPinMaxLength());
    }

    protected String getReturnUserPasswordHint() {
        return getString(UiResources.string.STRING_PASSWORD_RETURN_USER_HINT, getPinMinLength(), getPinMaxLength());
    }

    protected int getConfirmPinId() {
        return UiResources.string.STRING_CONFIRM_PIN;
    }

    protected int getPinMaxLength() {
        return getResources().getInteger(UiResources.integer.pin_length_max);
    }

    protected int getPinMinLength() {
        return getResources().getInteger(UiResources.integer.pin_length_min);
    }

    /**
     * INVISIBLE hides the confirm field but keeps its space in the layout. The phone-info texts
     * are swapped, and newUser is set to false at the end, so later findConfirmField calls return
     * null.
     */
    protected void setupReturnUserUi() {
        ((TextView) findViewById(UiResources.id.title_account_identification)).setText(UiResources.string.STRING_AV_TITLE);
        ((TextView) findViewById(UiResources.id.ai_password_label)).setText(UiResources.string.STRING_ENTER_PASSWORD);
        ((TextView) findViewById(UiResources.id.ai_email_value))
                .setHint(UiResources.string.STRING_EMAIL_VALUE_RETURN_USER_HINT);
        ((EditText) findViewById(UiResources.id.ai_password_value)).setHint(getReturnUserPasswordHint());
        findViewById(UiResources.id.ai_password_confirm_value).setVisibility(View.INVISIBLE);

        findPhoneInfo().setVisibility(View.INVISIBLE);
        findPhoneInfoReturnUser().setVisibility(View.VISIBLE);

        findViewById(UiResources.id.ai_phone_info_more).setVisibility(View.VISIBLE);

        findViewById(UiResources.id.ai_email_info_for).setVisibility(View.GONE);

        newUser = false;
    }

    protected String getLoginProgressText() {
        return getString(UiResources.string.LOGIN_PROGRESS);
    }

    /**
     * runTask calls setHandler on this result without a check, and runTask is reached only when
     * getNextActivityClass returns null, so a subclass taking that path must return a task.
     */
    protected ChoosePinTask createTask(Activity activity, ProgressDialog dialog) {
        return null;
    }

    private TextView findPhoneInfo() {
        return (TextView) findViewById(UiResources.id.ai_phone_info);
    }

    private TextView findPhoneInfoReturnUser() {
        return (TextView) findViewById(UiResources.id.ai_phone_info_return_user);
    }

    /**
     * A non-null class makes onClick call goToNextScreen instead of runTask.
     */
    protected Class<?> getNextActivityClass() {
        return ServiceLocator.getInstance().resolve(ApplicationFlowActivity.class);
    }

    protected void goToNextScreen(String email) {
        final Intent appFlowIntent =
                new Intent(getApplicationContext(), getNextActivityClass());
        appFlowIntent.putExtra("newUser", newUser);
        // Request code 1000; ApplicationFlowActivity reads the newUser extra, and its result comes
        // back to onActivityResult.
        startActivityForResult(appFlowIntent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without an intent the field defaults apply: email and account-id modes off, newUser
        // true, no next screen.
        if (null != intent) {
            usesEmail = intent.getBooleanExtra("usesEmail", false);
            newUser = intent.getBooleanExtra("newUser", true);
            nextScreen = intent.getStringExtra("nextScreen");
            usesAccountId = intent.getBooleanExtra("usesAccountId", false);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());

        updateHeader(false, false, false);

        accountSettings = AppSettings.getInstance(getApplicationContext());

        nextButton = findNextButton();
        backButton = findBackButton();
        emailField = findEmailField();
        pinField = findPasswordField();
        pinField.setHint(getPasswordHint());
        confirmField = findConfirmField();
        emailLabel = findEmailLabel();

        String mdn = accountSettings.getMdn();
        
        applyInputFilters();

        if (usesEmail && null != emailField) {
            emailField.setText(PrefsHelper.resolveDisplayValue(getApplicationContext(),
                    accountSettings.getEmail()));
        }
        // With neither email nor account id in use, the field is hidden unless no MDN is stored,
        // in which case it is shown again.
        if (!usesAccountId && !usesEmail && null != emailField) {
            emailField.setVisibility(View.GONE);
            emailLabel.setVisibility(View.GONE);
            if (mdn == null) {
                emailField.setVisibility(View.VISIBLE);
                emailLabel.setVisibility(View.VISIBLE);
            }
        }
        // In account-id mode, a stored MDN that passes PhoneNumberUtils.isGlobalPhoneNumber fills
        // the field, and focus moves to the PIN.
        if (usesAccountId && mdn != null
                && PhoneNumberUtils.isGlobalPhoneNumber(mdn)) {
            emailField.setText(mdn);
            pinField.requestFocus();
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new ChoosePinClickListener());
        }

        if (backButton != null) {
            backButton.setOnClickListener(new ChoosePinClickListener());
        }

        if (newUser) {
            String phoneInfo = AppStrings.getString(this, UiResources.string.STRING_PHONE_INFO);

            findPhoneInfo().setText(phoneInfo);

            markNewUser();
        } else {
            applyReturnUserPhoneInfo();

            setupReturnUserUi();
        }
    }

    private void applyReturnUserPhoneInfo() {
        TextView v;

        v = findPhoneInfoReturnUser();
        AppStrings.prepareTextView(this, v);

        String textPhoneInfoReturnUser = AppStrings.getString(this, UiResources.string.STRING_PHONE_INFO_RETURN_USER);
        // The return-user text is parsed as HTML, so markup in the string resource is rendered.
        v.setText(Html.fromHtml(textPhoneInfoReturnUser));
    }

    public void applyInputFilters() {
        EditText et = findPasswordField();
        // The length filter stops typing at the maximum; the minimum is checked only later, in
        // isValidPin.
        et.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(getPinMaxLength()),
                new InputCharFilter()
        });
        if (findConfirmField() != null) {
            et = findConfirmField();
            et.setFilters(
                    new InputFilter[] {
                            new InputFilter.LengthFilter(getPinMaxLength()),
                            new InputCharFilter()
                    });
        }
    }

    protected void markNewUser() {
        this.newUser = true;
    }

    protected String getPreferredName() {
        return null;
    }

    /**
     * Checks run in order, and the first failure shows one toast and returns false. In account-id
     * mode the value must be exactly 10 characters, so "123456789" fails; email mode requires a
     * valid email; a new user's confirmation must be non-empty and equal to the PIN; and the PIN
     * length must be within bounds.
     */
    protected boolean validateInput(String username, String pin, String confirm, boolean newUser) {
        boolean valid = false;
        if (usesAccountId
                && (username == null || (username != null && username
                .isEmpty())
                || username.length() != 10)) {
            showErrorCode(getInvalidEmailErrorId());
        } else if (!usesAccountId && usesEmail
                && !StringValidator.isValidEmail(username)) {
            showMessage(getString(getEmailWarningId()));
        } else if (null != confirmField
                && true == confirmField.getText().toString().isEmpty()) {
            showMessage(getString(getConfirmPinId()));
            // Message 1000 is sent only for PIN and confirmation failures, not for email or
            // account-id errors.
            handler.sendEmptyMessage(1000);
        } else if (null != confirmField
                && false == pin.equals(confirmField.getText().toString())) {
            showMessage(getString(getPinConfirmWarningId()));
            handler.sendEmptyMessage(1000);
        } else if (false == isValidPin(pin)) {
            log3.info("Invalid PIN chosen");

            showMessage(getPinWarning());

            handler.sendEmptyMessage(1000);
        } else {
            valid = true;
        }

        return valid;
    }

    protected void showErrorCode(int errorId) {
        ToastUtil
                .show(getApplicationContext(), errorId);
    }

    protected void showMessage(String msg) {
        ToastUtil.show(getApplicationContext(),
                msg);
    }

    protected void runTask() {

        // The non-cancelable horizontal dialog, capped at 100, is handed to the task, so the user
        // cannot dismiss it while the task runs.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setTitle(getLoginProgressText());
        dialog.setMessage(getLoginProgressText());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.show();
        final ChoosePinTask task = createTask(this, dialog);
        task.setHandler(handler);
        
        // Extra parameters go only to new-user tasks.
        if (newUser && extraParams != null) {
            task.setExtraParams(extraParams);
        }
        task.execute();
    }

    /**
     * Both bounds are inclusive: if the resources gave 4 and 8, "1234" and "12345678" pass and
     * "123" fails.
     */
    protected boolean isValidPin(String value) {
        return value.length() >= getPinMinLength() && value.length() <= getPinMaxLength();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 is passed up to this activity's caller, continuing the forwarding that
        // ApplicationFlowActivity does.
        if (resultCode == 2000) {
            setResult(2000, data);
            finish();
        } else if (resultCode == 2002) {
            // 2002 comes from ApplicationFlowActivity.finishWithNewUser, and its newUser flag
            // (false if missing) picks security questions for new users and terms for return
            // users; both screens use request code 1000.
            newUser = data.getBooleanExtra("newUser", false);
            if (newUser) {
                Class<?> nextActivityClass =
                        ServiceLocator.getInstance().resolve(SecurityQuestionActivity.class,
                                SecurityQuestionActivity.class);

                Intent nextActivityIntent = new Intent(
                        getApplicationContext(), nextActivityClass);
                startActivityForResult(nextActivityIntent, 1000);
            } else {
                Class<?> nextActivityClass =
                        ServiceLocator.getInstance().resolve(TermsConditionsActivity.class);

                Intent nextActivityIntent = new Intent(
                        getApplicationContext(), nextActivityClass);
                startActivityForResult(nextActivityIntent, 1000);
            }
        } else if (resultCode == 2001) {
            Class<?> nextActivityClass =
                    ServiceLocator.getInstance().resolve(ProvisionErrorActivity.class);

            Intent nextActivityIntent = new Intent(
                    getApplicationContext(), nextActivityClass);
            // The error code is forwarded to the error screen, with 40001 used when the extra is
            // missing.
            nextActivityIntent.putExtra("com.renratro.android.common.ui.v1.prov.error", data
                    .getIntExtra("com.renratro.android.common.ui.v1.prov.error",
                            40001));
            startActivityForResult(nextActivityIntent, 1000);
        } else if (resultCode == 101) {
            setResult(101, data);
            finish();
        }
    }

    private class ChoosePinClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Ids come from the hook methods, so subclasses with other layouts still route their
            // clicks correctly.
            if (id == getNextButtonId()) {
                final String password = pinField.getText().toString();
                String email = null;
                
                if (null != emailField) {
                    // Lowercased with the root locale before validation, so stored emails and
                    // account ids are lowercase.
                    email = emailField.getText()
                            .toString()
                            .toLowerCase(
                                    Locale.ROOT);
                }
                // The typed email or account id is sent to the tracker with the click.
                tracker.onClick(v, new AnalyticsParam[] { new AnalyticsParam("Email", email) });
                String confirm = (findConfirmField() == null) ? null : findConfirmField().getText()
                        .toString();

                if (validateInput(email, password, confirm, newUser)) {
                    if (usesEmail) {
                        // Without a preferred name the email is used, saved under the "socks" key
                        // and as the user name.
                        String socksName = getPreferredName();
                        if (null == socksName) {
                            socksName = email;
                        }

                        PrefsHelper.putValue(accountSettings, "socks", socksName);
                        accountSettings.setUserName(socksName);
                        accountSettings.setEmail(email);
                    } else if (usesAccountId) {
                        accountSettings.setAccountId(email);
                    }

                    // The PIN is saved in every mode before the next step starts.
                    accountSettings.setPin(password);

                    if (null != getNextActivityClass()) {
                        goToNextScreen(email);
                    } else {
                        runTask();
                    }
                }
            } else if (id == getApplicationHeaderView()) {
                // Back closes the screen without setting a result.
                tracker.onClick(v);
                finish();
            }
        }
    }
}
