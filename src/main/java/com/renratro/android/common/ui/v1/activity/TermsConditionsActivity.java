/*
 * Shows the terms and conditions screen. Accept starts disabled, and the checkbox gets a
 * TermsCheckListener holding both buttons. Accepting starts a ChoosePinTask behind a horizontal
 * progress dialog and passes on any security question and answer received in the launching intent.
 * Decline finishes the activity. A result code of 2000 from a child activity is forwarded to this
 * screen's caller, and this screen closes as well.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.common.ui.v1.task.ChoosePinTask;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.servicecommon.ama.service.request.param.FlowParam;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class TermsConditionsActivity extends BaseActivityWithApplicationHeader implements View.OnClickListener {
    final static Logger logger = LoggerFactory.getLogger(TermsConditionsActivity.class);
    /**
     * Both come from the launching intent's extras and are sent as FlowParams only when both are
     * non-null.
     */
    private String securityQuestion;
    private String securityAnswer;
    AppSettings appPrefs;

    private static final class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // the login task's messages are not acted on
            final int what = msg.what;
        }
    }

    /**
     * A field initializer, so the tracker is fetched when the activity is constructed, before
     * onCreate runs.
     */
    final UITracker uiTracker = UITrackerRepository.Instance.getTracker(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(UiResources.layout.layout_termsconditions);
        updateHeader(false, false, false);
        appPrefs = AppSettings.getInstance(getApplicationContext());
        TextView backBtn = findViewById(UiResources.id.textview_termconditoin_line1);
        backBtn.setOnClickListener(new BackClickListener(this));
        if (null != getIntent()) {
            securityQuestion = getIntent().getStringExtra("security-question");
            securityAnswer = getIntent().getStringExtra("security-answer");

        }
        // The back label is visible only once setup is complete; otherwise it is GONE and takes no
        // space.
        if (appPrefs.isSetupComplete()) {
            findViewById(UiResources.id.textview_Identified_Back).setVisibility(View.VISIBLE);
        } else {
            findViewById(UiResources.id.textview_Identified_Back).setVisibility(View.GONE);
        }
        CheckBox chkBox = findViewById(UiResources.id.termcondition_cb);
        Button declineBtn = getDeclineButton();
        Button acceptBtn = getAcceptButton();
        declineBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        declineBtn.setEnabled(true);
        // Decline is usable at once, while accept starts disabled.
        acceptBtn.setEnabled(false);
        chkBox.setOnClickListener(new TermsCheckListener(this, chkBox, acceptBtn, declineBtn));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2000 is passed up, with its data, and this screen finishes too; any
        // other result leaves it open.
        if (resultCode == 2000) {
            setResult(2000, data);
            finish();
        }
    }

    private Button getAcceptButton() {
        return (Button) findViewById(UiResources.id.tc_button_accept);
    }

    private Button getDeclineButton() {
        return (Button) findViewById(UiResources.id.tc_button_decline);
    }

    private int getDeclineButtonId() {
        return UiResources.id.tc_button_decline;
    }

    public int getApplicationHeaderView() {
        // This is the accept button's id, which onClick compares against to start the task.
        return UiResources.id.tc_button_accept;
    }

    protected void startLogin() {
        // Create the dialog
        ProgressDialog dialog = new ProgressDialog(this);
        // A determinate 0 to 100 horizontal bar that a back press cannot cancel.
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setTitle(getLoginProgressMessage());
        dialog.setMessage(getLoginProgressMessage());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.show();

        ChoosePinTask task = createLoginTask(this, dialog);
        task.setHandler(new MessageHandler());

        // Params are set only when both extras were present; otherwise the task runs without any
        // params set here.
        if (securityQuestion != null && securityAnswer != null) {
            FlowParam param1 = new FlowParam("security-question", securityQuestion);
            FlowParam param2 = new FlowParam("security-answer", securityAnswer);
            task.setParams(new FlowParam[] { param1, param2 });
        }
        task.execute();
    }

    protected String getLoginProgressMessage() {
        return getString(UiResources.string.LOGIN_PROGRESS);
    }

    protected ChoosePinTask createLoginTask(Activity activity, ProgressDialog dialog) {
        // Factory hook so a subclass can supply its own task for the same activity and dialog.
        return new ChoosePinTask(activity, dialog);
    }

    @Override
    public void onClick(View v) {
        // Accept starts the task, decline finishes the activity, and clicks on any other view are
        // ignored.
        if (v.getId() == getApplicationHeaderView()) {
            startLogin();
        } else if (v.getId() == getDeclineButtonId()) {
            finish();
        }
    }

}
