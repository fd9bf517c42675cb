/*
 * Lets the user pick one of three device problems and opens matching tips for it. Each row's label
 * comes from a string array resource. A click on a row goes through this activity's onClick, while
 * a click on the row's arrow icon goes to its own listener class. Choosing a problem starts
 * BatteryTipsActivity or TipsActivity for a result and then records the problem id, together with
 * the action_id extra from the launching intent, through ProblemChoiceRecorder.
 */
package com.renratro.android.mts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.mts.R;
import com.renratro.android.mts.stats.ProblemChoiceRecorder;
import com.renratro.psscore.utils.ConfigurationManager;

public class ChooseProblemActivity extends BaseActivityWithApplicationHeader
		implements View.OnClickListener {

    /**
     * These ids match the indices used for the row labels. For example, the slow row shows
     * problemNames[1] and records id 1.
     */
    private int batteryProblemId = 0;
    int slowProblemId = 1;
    int freezingProblemId = 2;
	private String[] problemNames;
	private String actionId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.problem_layout);
		// setupProblemRows reads indices 0 to 2 of this array, so the resource must hold at least
		// three entries or an ArrayIndexOutOfBoundsException is thrown.
		problemNames = getApplicationHeaderView();
		setupProblemRows();
        // If the launching intent has no action_id extra, actionId stays null and null is passed
        // to the recorder for every choice.
        actionId = getIntent().getStringExtra("action_id");
        
        initHelpIcon();
	}
    
    private void initHelpIcon() {
        ConfigurationManager configManager  = ConfigurationManager.getInstance();
        updateHeader(true, true, configManager.get("Android_ChooseProblemActivity_ShouldShowHelpIcon", Boolean.class, true));
    }
	
	public String[] getApplicationHeaderView(){
		return getResources().getStringArray(R.array.BATTERY_TIPS_ARRAY);
	}
	
	private void setupProblemRows() {
        View batteryRow = findViewById(R.id.battery_dies_quickly_layout);
        batteryRow.setOnClickListener(this);
        TextView batteryText = batteryRow.findViewById(R.id.problem_name);
        batteryText.setText(problemNames[0]);
        ImageView imageView = batteryRow.findViewById(R.id.problem_next_icon);
        imageView.setOnClickListener(new BatteryProblemClickListener(this));
        
        View slowRow = findViewById(R.id.device_running_slowly_layout);
        slowRow.setOnClickListener(this);
        TextView slowText = slowRow.findViewById(R.id.problem_name);
        slowText.setText(problemNames[1]);
        imageView = slowRow.findViewById(R.id.problem_next_icon);
        imageView.setOnClickListener(new SlowProblemClickListener(this));
       
		View freezingRow = findViewById(R.id.device_freezing_layout);
        freezingRow.setOnClickListener(this);
        TextView freezingText = freezingRow.findViewById(R.id.problem_name);
        freezingText.setText(problemNames[2]);
        imageView = freezingRow.findViewById(R.id.problem_next_icon);
        imageView.setOnClickListener(new FreezingProblemClickListener(this));
	}

	@Override
	public final void onClick(View view) {
		// Only the three row layouts use this activity as their listener, so each branch matches
		// exactly one row. Icon clicks never reach this method.
		if (view.getId() == R.id.battery_dies_quickly_layout) {
			openBatteryTips();
		} else if (view.getId() == R.id.device_running_slowly_layout) {
			openTipsActivity("com.renratro.mts.ui.DEVICE_IS_RUNNING_SLOWLY", slowProblemId);
		} else if (view.getId() == R.id.device_freezing_layout) {
			openTipsActivity("com.renratro.mts.ui.DEVICE_IS_FREEZING", freezingProblemId);
        }
	}

    /**
     * The action string tells TipsActivity which problem to show. The choice is recorded after the
     * activity is started, with request code 0.
     */
    final void openTipsActivity(String action, int problemId) {
        Intent intent = new Intent(ChooseProblemActivity.this, TipsActivity.class);
        intent.setAction(action);
        startActivityForResult(intent, 0);
        recordProblemChoice(problemId);
    }

    final void openBatteryTips() {
        startActivityForResult(new Intent(ChooseProblemActivity.this,
                BatteryTipsActivity.class), 0);
        recordProblemChoice(batteryProblemId);
    }

    /**
     * The recorder singleton is fetched with the application context, so it does not hold a
     * reference to this activity.
     */
    private void recordProblemChoice(int problemId) {
        ProblemChoiceRecorder.getInstance(getApplicationContext()).recordProblem(actionId, problemId);
    }

}
