package com.renratro.android.lock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.lock.R;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyEventTypes;
import com.renratro.android.util.util.ActionTracker;

public class LockFinishedActivity extends Activity {

    protected boolean showRestoreOption = false;

    protected AppSettings settings;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_unlocked);

        settings = AppSettings.getInstance(getApplicationContext());
        Intent intent = getIntent();

        if ( null != intent.getExtras() ){
            showRestoreOption = intent.getBooleanExtra(
                    "com.renratro.android.extra.show.restore.option", false);
        }

        init();

        if ( null != getCloseButton() ){
            getCloseButton().setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    goHome();
                }

            });
        }

        if ( null != getMainMenuButton() ){
            getMainMenuButton().setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    goToMain();
                }

            });
        }

    }

    private void init() {
    }

    protected void goHome(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        if ( false == handleSurvey(startMain) ){
            startActivity(startMain);
            finish();
        }
    }

    protected void goToMain() {

        FeatureChecker featureChecker = new FeatureChecker(getApplicationContext());

        final Intent intent;
        if ( showRestoreOption && null != getTargetClass() && featureChecker.isFeatureEnabled("sync") ){
            //open the target screen with an automatic sync scheduled
            intent = new Intent(getApplicationContext(), getTargetClass());
            intent.putExtra("com.renratro.android.extra.schedule.auto.sync", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppSettings2.getInstance(getApplicationContext()).setAutoSyncScheduled(true);
        }else{
            Class<?> mainClass = com.renratro.android.util.locator.ServiceLocator.getInstance().resolve(HomeActivity.class);
            intent = new Intent(getApplicationContext(), mainClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if ( false == handleSurvey(intent)){
            startActivity(intent);
            finish();
        }
    }

    protected Button getCloseButton(){
        return findViewById(R.id.phone_unlocked_close_button);
    }

    protected Button getMainMenuButton(){
        return findViewById(R.id.phone_unlocked_mainmenu_button);
    }

    protected Class<?> getTargetClass(){
        return null;
    }

    /**
     * Returns true if a survey is shown, in which case the intent passed in is not started here.
     * Returns false if no survey is shown, and the intent is safe to be started by the current
     * activity.
     *
     * @param originalIntent the intent to start once no survey is shown
     */
    private boolean handleSurvey(Intent originalIntent){
        //if the lock happened as part of csp flow, no need to show a survey
        String source = getIntent().getStringExtra("com.renratro.android.extracommand.source");

        String wipeSource = ActionTracker.getInstance(getApplicationContext()).getActionSource("wipe");
        String lockSource = ActionTracker.getInstance(getApplicationContext()).getActionSource("lock");

        // No survey should be shown if the wipe and the lock came from the same source.
        boolean surveyShown = false;

        if ( null != wipeSource && null != lockSource && lockSource.equals(wipeSource) ){
            //no survey shown, wipe and lock share the same source
            surveyShown = false;
        }else if ( "csp".equals(source) ){
            //no survey shown, the source is CSP flow
            surveyShown = false;
        }else{
            SurveyEventSender surveyEventSender = new SurveyEventSender(getApplicationContext(),
                    SurveyEventTypes.LOCK_SUCCESS, originalIntent,
                    "lock");
            surveyShown = surveyEventSender.send();
        }

        return surveyShown;
    }

}
