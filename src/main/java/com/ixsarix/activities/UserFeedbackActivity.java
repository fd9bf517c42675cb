package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.MessageToast;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.widget.CheckBox;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.commands.UserFeedbackCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.utils.StringFormatter;

/**
 * Feedback form with six reason boxes and a free-text field. Sending or choosing "never" both turn
 * off the rate-the-app popup.
 */
public class UserFeedbackActivity extends IxsaRixActivity
{
	private static String logTag = UserFeedbackActivity.class.getSimpleName();
	private Activity activity;

	private final int defaultFlags = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_feedback_view);
		activity = this;

		TextView tvr6 = findViewById(R.id.user_feedback_general_reason_other);
		// The company name fills the placeholder in the "other" reason text.
		tvr6.setText(StringFormatter.format(tvr6.getText().toString(), 
				new String[] {SettingsStore.getInstance(this).getCompanyName()}));

		final TextView tv1 = findViewById(R.id.company_title);
		tv1.setText(SettingsStore.getInstance(this).getCompanyName());
		final TextView tv2 = findViewById(R.id.ScreenSubTitle);

		final CheckBox cb1 = findViewById(R.id.ws_user_feedback_reason1);
		final CheckBox cb2 = findViewById(R.id.ws_user_feedback_reason2);
		final CheckBox cb3 = findViewById(R.id.ws_user_feedback_reason3);
		final CheckBox cb4 = findViewById(R.id.ws_user_feedback_reason4);
		final CheckBox cb5 = findViewById(R.id.ws_user_feedback_reason5);
		final CheckBox cb6 = findViewById(R.id.ws_user_feedback_reason6);

		final EditText feedbackText = findViewById(R.id.ws_user_feedback);

		Button sendB = findViewById(R.id.ws_user_feedback_send_btn);

		sendB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String feedbackStr = feedbackText.getText().toString();
				// At least one checked box or some text is required. Otherwise an error dialog
				// appears and the form stays open.
				if (!cb1.isChecked() && !cb2.isChecked() && !cb3.isChecked() && !cb4.isChecked() && !cb5.isChecked() && !cb6.isChecked() && TextUtils.isEmpty(feedbackStr))
				{
					showErrorDialog(activity);
				}
				else
				{
					// Each checked reason adds its flag to the total. Text with no box checked
					// sends 0.
					int flag = defaultFlags;
					if(cb1.isChecked()){
						flag += UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_1.getFlag();
					}
					if(cb2.isChecked()){
						flag += UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_2.getFlag();
					}
					if(cb3.isChecked()){
						flag += UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_3.getFlag();
					}
					if(cb4.isChecked()){
						flag += UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_4.getFlag();
					}
					if(cb5.isChecked()){
						flag += UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_5.getFlag();
					}
					if(cb6.isChecked()){
						flag += UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_6.getFlag();
					}
					
					if (Logger.isLoggable(logTag, Log.DEBUG))
						Logger.debug(logTag, "flags = " + flag + ", feedback: " + feedbackStr);

					CommandDispatcher commandDispatcher = new CommandDispatcher(activity, false);
					WSBaseCommand command = (WSBaseCommand) CommandManager.getInstance(activity).createCommand(Commands.FB.toString());

					// Field t is always "0" and field o carries the reason total.
					command.setField(UserFeedbackCommand.Keys.t.toString(), String.valueOf(0));
					command.setField(UserFeedbackCommand.Keys.o.toString(), String.valueOf(flag));

					// The message field is left out entirely when the text is empty.
					if(!TextUtils.isEmpty(feedbackStr))
					{
						command.setField(UserFeedbackCommand.Keys.m.toString(), feedbackStr);
					}

					commandDispatcher.addCommand(command);
					commandDispatcher.dispatch();

					/**
					* Feedback was sent, so the rate-the-app popup is turned off.
					*/
					RateTheApp.turnOffPopup(activity, false);
					MessageToast.makeText(activity, R.string.user_feedback_thanks_msg, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});

		Button neverB = findViewById(R.id.ws_user_feedback_never_btn);

		/**
		 * User doesn't want to submit feedback, so the rate-the-app popup is turned off.
		 */
		neverB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RateTheApp.turnOffPopup(activity, false);
				finish();
			}
		});
	}

	private void showErrorDialog(final Context context){
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(this);
		builder.setTitle(R.string.ws_user_feedback);
		builder.setMessage(R.string.ws_user_feedback_error_msg);
        builder.setDefaultButton(0);
		builder.setPositiveButton(R.string.ok, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() 
	{
		/**
		 * Persists the rate-the-app state.
		 */
		RateTheApp.saveState(activity);
		super.onDestroy();
	}
}
