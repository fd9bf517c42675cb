/*
 * Shows a help screen about Wi-Fi attacks, built from question-and-answer resource arrays, with a
 * close button and an optional install-promotion button. The button appears only when promotion is
 * supported and allowed and the companion package, taken from config with a default, is not
 * installed. The same test swaps the answer that mentions the promoted app for a no-promotion
 * text. Tapping install reports an analytics event, opens the configured link and finishes.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PromotionChecker;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.widget.Button;
import com.zenrivio.wifisecurity.resources.R;

public final class WifiAttackHelpOutActivity extends BaseActivity implements ActionBarListener2,
		ActivityPlugin
{
	private static final String TAG = "WifiAttackHelpOutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_attack_help_out_layout);

		populateQuestions();
		setupButtons();
	}

	private void setupButtons()
	{
		// The install button is always looked up, then either shown with a handler or set to GONE.
		Button runMscButton = findViewById(R.id.button_qa_install);

		Button closeButton = findViewById(R.id.button_qa_close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		if (WifiUtils.isPromotionSupported(this) && PromotionChecker.isAllowed(this)
				&& !WifiUtils.isAppInstalled(this, WifiConfigValues.getString(this, "msc_pkg", "com.zenrivio.safeconnect.android")))
		{
            runMscButton.setVisibility(View.VISIBLE);

			runMscButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v) {
                    reportPromotionEvent("promotion_safeconnect_wifihelppopup_go_to_install",
                            "Go to Install",
                            "true");

                    // Opening the link is guarded so that a missing handler for ACTION_VIEW only
                    // logs; the screen finishes either way.
                    try {
						String uri = WifiConfigValues.getString(getApplicationContext(),
								"msc_link", "https://app.appsflyer.com/com.zenrivio.safeconnect.android?pid=MMS_PROMO&c=wifipopup");
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
						startActivity(intent);
					} catch (Exception e) {
						Logger.d(TAG,
								"Exception when going to install the app");
					}
					finish();
                }
			});
		}
		else
        {
            runMscButton.setVisibility(View.GONE);
        }
	}

	private void populateQuestions() {

		ViewGroup qaContainer = findViewById(R.id.qas_container);
		LayoutInflater inflater = LayoutInflater.from(this);

		// Each entry names another string-array resource holding exactly one question and one
		// answer.
		for (String qaId : getResources().getStringArray(R.array.wifi_attack_question_answer_ids)) {
			String question;
			String answer;
			View view;
			try {
				// An unknown name gives id 0, and reading that array throws NotFoundException,
				// which the catch below logs before moving to the next entry.
				int id = getResources().getIdentifier(qaId, "array", getPackageName());
				String qas[] = getResources().getStringArray(id);
				// Arrays without exactly two items are skipped.
				if(qas == null || qas.length !=2) {
					continue;
				}
				question = qas[0];
				answer = qas[1];

				if (answer != null && answer.contains("McAfee Safe Connect")) {

					// The answer is replaced under the same conditions that hide the install
					// button, so the text never points to a promotion that is not offered.
					if(!WifiUtils.isPromotionSupported(this) || !PromotionChecker.isAllowed(this) || WifiUtils.isAppInstalled(this, WifiConfigValues.getString(this, "msc_pkg", "com.zenrivio.safeconnect.android"))) {
						answer = getResources().getString(R.string.wifi_attack_help_answer_3_no_promotion);
					}
				}

				view = inflater.inflate(R.layout.wifi_attack_qa_layout, null, false);
				TextView questionTextView = view.findViewById(R.id.question);
				questionTextView.setText(question);
				TextView answerTextView = view.findViewById(R.id.answer);
				// The answer is parsed as HTML, and LinkMovementMethod makes its links tappable.
				answerTextView.setMovementMethod(LinkMovementMethod.getInstance());
				answerTextView.setText(Html.fromHtml(answer));

				qaContainer.addView(view);
			} catch (Resources.NotFoundException ex) {
				Logger.d(TAG, "resource not found. id:" + qaId);
			}
		}
	}

	public static final void startHelpActivity(Context context)
	{
		// Starts the help screen by its action string rather than by class.
		Intent intent = new Intent("show_wifi_attack_help");
		context.startActivity(intent);
	}

    private void reportPromotionEvent(String swid, String action, String desired) {
        ReportSession reportSession = new ReportSessionImpl(this);
        // Nothing is built or sent when reporting is disabled.
        if (!reportSession.isEnabled()) {
            return;
        }

        Report event = ReportFactory.createReport("event");
        event.putField("event", swid);
        event.putField("feature", "Promotion");
        event.putField("screen", "WiFi Help Popup");
        event.putField("category", "Promotion");
        event.putField("action", action);
        event.putField("interactive", "true");
        event.putField("userInitiated", "true");
        event.putField("desired", desired);
        reportSession.send(event);

        Logger.d(TAG, "reportEvent");
    }
}
