/*
 * Shows an app-rating survey whose questions must all be option questions. Each option's metadata
 * becomes a button in the button_layout row, and the question text fills the dialog_desc view.
 * buildQuestions also resets the inherited parameters list and answered array. All buttons share
 * one click listener that reads the command stored in the button's tag: "open" reports it, starts
 * the sync service and opens this app's store page, while "remind" and the back key report a
 * reminder, start nextIntent if set, and finish.
 */
package com.renratro.android.verizon.vmsp.apprating;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.activity.SurveyActivity;
import com.renratro.android.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.servicecommon.ama.reporting.models.Parameter;
import com.renratro.android.servicecommon.ama.survey.reporting.AppRatingOptions;
import com.renratro.android.servicecommon.ama.survey.reporting.Survey;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyQuestion2;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VerizonSurveyActivity extends SurveyActivity
{
    /**
     * Maps each option's command to its button; a new map is made for every option question, so
     * after the build it holds the buttons of the question handled last.
     */
    private Map<String, Object> buttonsByCommand;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Orientation is fixed to what ScreenUtil picks for the application context, once the
        // superclass has set up the activity.
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
    }

    @Override
    protected boolean buildQuestions(ViewGroup parentLayout)
    {
        // A null or empty question list returns false before any view, parameter or answered flag
        // is touched.
        if (survey.getQuestions() == null || survey.getQuestions().size() == 0)
        {
            return false;
        }
        parameters = new ArrayList<Parameter>();
        answered = new boolean[survey.getQuestions().size()];
        SurveyQuestion2 q;
        // Questions run from last to first, so ids 7, 8, 9 give parameters 9, 8, 7, each with an
        // empty value, while answered keeps the original positions.
        for (int i = survey.getQuestions().size() - 1; i >= 0; i--)
        {
            q = survey.getQuestions().get(i);
            parameters.add(new Parameter(String.valueOf(q.getId()), ""));
            // Optional questions start as answered, so only required ones need a response.
            answered[i] = !q.isRequired();
            switch (q.getType()) {
                case OPTIONS:
                    buttonsByCommand = new HashMap<String, Object>();
                    List<AppRatingOptions> options = q.getOptions();
                    // A question text of "nil" means no description is shown; any other text
                    // replaces dialog_desc.
                    if (!q.getText().equals("nil")) {
                        addDescriptionView(parentLayout, q);
                    }
                    if (null != options)
                    {
                        int optionSize = options.size();
                        JSONObject optionJson;
                        LinearLayout.LayoutParams params;
                        LinearLayout buttonLayout = findViewById(R.id.button_layout);
                        // The weight sum equals the option count and each button has weight 1, so
                        // the buttons share the row equally; with 3 options each gets 1 of 3. The
                        // same params object is reused for every button.
                        buttonLayout.setWeightSum(optionSize );
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        for (int j = 0; j < optionSize; j++)
                        {
                            optionJson = SurveyEventSender.getMetaData(q, j);
                            Button b = (Button) getLayoutInflater().inflate(R.layout.survey_dialog_button, null);
                            b.setLayoutParams(params);
                            b.setOnClickListener(new OptionClickListener());
                            String label = null;
                            String command = null;
                            int emphasis = 0;
                            // If a key is missing, getString or getInt throws and the rest of this
                            // block is skipped, but the button is still added below. A null
                            // metadata object leaves label and command null and emphasis 0.
                            try
                            {
                                if (null != optionJson)
                                {
                                    label = optionJson.getString("text");
                                    command =  optionJson.getString("command");
                                    emphasis = optionJson.getInt("emphasis");

                                }
                                b.setText(label);
                                b.setTextSize(18);
                            	// The command is kept as the tag so OptionClickListener can tell
                            	// which option was pressed.
                            	b.setTag(command);
                                // Only an emphasis of exactly 1 makes the label bold.
                                if (1 == emphasis)
                                {
                                	b.setTypeface(null, Typeface.BOLD);
                                }
                                buttonsByCommand.put(command, b);
                            }
                            catch (org.json.JSONException e)
                            {
                                e.printStackTrace();
                            }
                            buttonLayout.addView(b);
                        }
                    }
                    break;
                default:
                    // Any type other than OPTIONS aborts the whole build with an exception.
                    throw new IllegalArgumentException("Invalid SurveyQuestion Type: " + q.getType());
            }
        }
        return true;
    }
    

    private void addDescriptionView(ViewGroup parentLayout, SurveyQuestion2 q)
    {
        TextView descView = findViewById(R.id.dialog_desc);
        descView.setText(q.getText());
    }
    
    /**
     * Any command other than "open" or "remind" only writes the show-no-more setting and leaves
     * the screen open.
     */
    private class OptionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
        	String command = (String) view.getTag();
            // The setting is written before the command is checked, so every click marks the
            // survey as not to be shown again.
            AppSettings.getInstance(VerizonSurveyActivity.this).setBoolean(Survey.PROPERTY_SURVEY_TAKEN_SHOW_NO_MORE, true);
            if ("open".equals(command))
            {
                surveyReporter.reportOpened();
                markSurveyTaken();
                Intent market = new Intent(Intent.ACTION_VIEW);                
                // The market URI with this app's package name opens its store listing; this
                // activity stays open after launching it.
                market.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                startActivityForResult(market, 100);
            }
            else if ("remind".equals(command))
            {
                surveyReporter.reportCommand("remind");
                if (null != nextIntent)
                {
                    startActivity(nextIntent);
                }
                finish();
            }

        }
    }

    private void markSurveyTaken() {
        // The concrete service class is looked up through ServiceLocator and started with a plain
        // intent carrying no extras.
        Class<?> b = ServiceLocator.getInstance().getServiceClass(
                BasePropertyExchangeSyncService.class);
        Intent i = new Intent(this, b);
        startService(i);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the "remind" option and does not call super, so the finish() below is
        // what closes the screen.
        AppSettings.getInstance(VerizonSurveyActivity.this).setBoolean(Survey.PROPERTY_SURVEY_TAKEN_SHOW_NO_MORE, true);
        surveyReporter.reportCommand("remind");
        if (null != nextIntent)
        {
            startActivity(nextIntent);
        }
        finish();
    }
    
}
