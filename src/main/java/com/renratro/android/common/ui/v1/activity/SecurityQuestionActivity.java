/*
 * Collects a security question and answer, checks the answer locally, then runs a ChoosePinTask
 * behind a progress dialog. onCreate binds the views through overridable getters, fills the
 * spinner from a string array and attaches the click and touch listeners. validateAnswer first
 * rejects short or blank input, then isValidAnswer applies a format rule chosen by the spinner
 * position. The protected getters and createTask let subclasses swap the layout, resources, the
 * minimum length and the task without changing this flow.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.common.ui.v1.task.ChoosePinTask;
import com.renratro.android.servicecommon.ama.service.request.param.FlowParam;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.toast.ToastUtil;

import java.util.Calendar;

/**
 * Lets the user pick a security question from a spinner and enter the answer.
 */
public class SecurityQuestionActivity extends BaseActivityWithApplicationHeader {

    private Button okButton;
    private Button backButton;
    Spinner questionSpinner;
    EditText answerEditText;

    /**
     * These are passed unchanged to the task in startTask, so they are null unless assigned before
     * that call.
     */
    protected FlowParam[] taskParams = null;

    /**
     * Given to every task created in startTask, so it receives the task's results on the handler's
     * thread.
     */
    private final Handler resultHandler = new LongListToken(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        updateHeader(false, false, false);  
        
        questionSpinner = getSpinnerView();
        answerEditText = getAnswerView();
        okButton = getOkButton();
        backButton = getBackButton();

        // Each spinner position matches an array index, and isValidAnswer depends on that order (0
        // is a birthday, 2 is unchecked, others are years).
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, getQuestionArrayId(), getItemLayoutId());
        questionSpinner.setAdapter(adapter); 
        
        setupSpinnerTouch();

        okButton.setOnClickListener(new DiscoveryStore(this));

        backButton.setOnClickListener(new StringListToken(this));
    }
    
    private void setupSpinnerTouch() {
    	final ImageView imageSpinnerView = findViewById(UiResources.id.imageView_spinner);
    	imageSpinnerView.setOnTouchListener(new UtcTimesToken(this));
    	imageSpinnerView.setOnClickListener(new SpinnerClickListener(this));
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// Only result code 2000 is handled: it is passed up to this activity's caller with the
    	// same data, and this screen then closes. Any other result leaves it open.
    	if (resultCode == 2000) {
    		setResult(2000, data);
    		finish();
    		
    	}
    }

    final boolean validateAnswer() {
        String securityAnswerText = answerEditText.getText().toString();
        // A four-space answer passes the length check but fails trim().isEmpty(), so the warning
        // toast is shown.
        int securityQuestionId = questionSpinner.getSelectedItemPosition();
     //answer shorter than the minimum length or only whitespace
        if ( (securityAnswerText.length() < getMinAnswerLength()) || securityAnswerText.trim().isEmpty()) {
            ToastUtil.show(this, getWarningText());

            return false;
        }
        // Each failure path shows its own toast, so callers only need the boolean.
        return isValidAnswer(securityQuestionId, securityAnswerText);
    }

	protected boolean isValidAnswer(final int securityQuestionId,
			final String securityAnswerText) {
		if (securityQuestionId == 0) {//birthday
            // The birthday is read as MMDD, for example "0230" gives month "02" and day "30". With
            // the default minimum of 4 characters, substring(0, 2) has enough input.
            String month = securityAnswerText.substring(0, 2);
            String date = securityAnswerText.substring(2);
            try {
                Integer.parseInt(date);
            } catch (NumberFormatException e) {
                ToastUtil.show(this, getString(UiResources.string.security_question_answer_invalid));
                return false;
            }
            // Day limits are checked per month group: 31 for long months, 30 for April, June,
            // September and November, and 29 for February. So "0230" is rejected because 30 > 29.
            if ( (month.matches("0[13578]|1[02]")) && Integer.parseInt(date) > 31) {
      
                ToastUtil.show(this, getString(UiResources.string.security_question_answer_invalid));
                return false;

            } else if ( ((month.matches("0[469]|11"))) && Integer.parseInt(date) > 30) {
          
                ToastUtil.show(this,getString(UiResources.string.security_question_answer_invalid));              
                return false;

            } else if ( ((month.matches("02"))) && Integer.parseInt(date) > 29) {
         
                ToastUtil.show(this,getString(UiResources.string.security_question_answer_invalid));
                
                return false;

            } else if ( (!month.matches("0[1-9]|1[012]"))) {
        
                // This is reached only when none of the day checks failed. An out-of-range month
                // such as "1315" fails this pattern and is rejected.
                ToastUtil.show(this, getString(UiResources.string.security_question_answer_invalid));
                return false;
            }
        } else if ((securityQuestionId == 2)) {
        	//no validation for this question
        } else {
            // Any other position expects a year. For example, "1999" passes if it is not after the
            // current calendar year.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int answerYear;
            try {
                answerYear = Integer.parseInt(securityAnswerText);
            } catch (NumberFormatException e) {
                // Non-numeric text becomes 0, so it falls into the answerYear <= 0 rejection.
                answerYear = 0;
            }
            if (answerYear > year || answerYear <= 0) {            	
             
                ToastUtil.show(this, getString(UiResources.string.security_question_answer_invalid));
                
                return false;
            } 
        }
        return true;
	}

    protected void startTask() {
        // The dialog cannot be cancelled and uses a 0 to 100 horizontal bar. It is handed to the
        // task, which is then responsible for updating and dismissing it.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setTitle(getLoginProgressText());
        progress.setMessage(getLoginProgressText());
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.show();
        
        // Built through the overridable createTask, so a subclass can supply its own ChoosePinTask
        // with the same handler and params.
        ChoosePinTask onboardTask = createTask(this, progress);
        onboardTask.setResultHandler(resultHandler);
        onboardTask.setParams(taskParams);
        onboardTask.execute();
    }
    
    protected EditText getAnswerView() {
		return (EditText) findViewById(UiResources.id.security_question_answer_value);
	}

	protected Button getBackButton() {		
		return (Button) findViewById(UiResources.id.security_question_back);
	}

	protected int getLayoutId() {		
		return UiResources.layout.security_questions;
	}

	protected Button getOkButton() {		
		return (Button) findViewById(UiResources.id.security_question_ok);
	}

	protected int getQuestionArrayId() {		
		return UiResources.array.stringarray_security_questions;
	}

	protected Spinner getSpinnerView() {		
		return (Spinner) findViewById(UiResources.id.security_question_spinner);
	}

	protected ChoosePinTask createTask(Activity activity, ProgressDialog progress) {
		return  new ChoosePinTask(activity, progress);
	}

	protected String getLoginProgressText() {
		return getString(UiResources.string.LOGIN_PROGRESS);
	}

	protected String getWarningText() {
		return getString(UiResources.string.security_question_answer_warning);
	}

	protected int getItemLayoutId() {
		return UiResources.layout.security_question_item;
	}

	/**
	 * Checked before any per-question rule, and it also ensures the birthday substring has at
	 * least four characters.
	 */
	protected int getMinAnswerLength() {
		return 4;
	}
	
	/**
	 * The class is resolved through ServiceLocator, so a replacement registered there is returned
	 * instead of TermsConditionsActivity.
	 */
	protected Class<?> getTermsConditionsClass() {
		return ServiceLocator.getInstance().locate(TermsConditionsActivity.class);
	}
}
