/*
 * Shows a tip screen that urges the user to set security questions. Each creation reads the stored
 * visit count and writes it back plus one. "Set now" opens the security question screen with a
 * VISITED_FROM extra of "usertip" and closes the tip. "Later" and Back just close it. A "never
 * remind" link that cancels the scheduled reminder shows only on some visits.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.Button;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.taskScheduler.SecurityQuestionTipTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class SecurityQuestionUserTipActivity extends BaseActivity implements ActionBarListener {

    private Dialog dialog = null;
    /**
     * Holds the count read before the increment, so the first visit ever sees 0.
     */
    private int visitCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_question_user_tip_dialog);
        visitCount = SettingsStore.getInstance(this).getVisitCount();
        SettingsStore.getInstance(this).setVisitCount(visitCount + 1);
        setupViews();
    }
    
    protected void setupViews() {
        TextView userTipTitleText = findViewById(R.id.userTipTitleText);
        CommonPhoneUtils.setCompoundDrawablesRes(userTipTitleText,R.drawable.ws_security_questions_user_tip, 0, 0, 0);

        // The app's short name is put into the description's format string.
        String description = String.format(getString(R.string.user_tip_dialog_description), getResources().getString(R.string.app_short_name));
        ((TextView)findViewById(R.id.userTipDescription)).setText(description);

        final Activity activity = this;
        Button setNowButton =findViewById(R.id.userTipSetNow);
        setNowButton.setOnClickListener(new View.OnClickListener(){
            
            public void onClick(View v){
              //launch the intent for SECURITY_QUESTION_ACTIVITY
                Intent intent = QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntentObj(activity)
                                        .putExtra("VISITED_FROM", "usertip");
                activity.startActivity(intent);
                finish();
            }
        });
        
        Button nextTime = findViewById(R.id.userTipLater);
        nextTime.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                 //finish the activity 
                finish();
            }
        });
        
        int neverRemindInterval = ConfigManager.getInstance(this).getIntConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_DONT_REMIND_LIMIT);
        // With a limit of 3, the link shows when the stored count was 0, 3, 6 and so on, so it
        // shows on the first visit and on every third after it.
        if(visitCount % neverRemindInterval == 0) {
            TextView neverRemindText = findViewById(R.id.userTipNeverRemind);
            neverRemindText.setVisibility(View.VISIBLE);
            neverRemindText.setPaintFlags(neverRemindText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            neverRemindText.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Cancels the scheduled reminder; "Later" leaves it in place, so the tip can
                    // appear again.
                    SecurityQuestionTipTask.cancelReminder(getApplicationContext());
                    finish();
                }
            });
        }
    }
    
    @Override
    public boolean onCustomBackPressed() {
        // Back closes the tip and returns true to mark the key as handled.
        super.onCustomBackPressed();
        finish();
        return true;
    }
}
