/*
 * Shows the survey passed in the launching Intent and builds views for each of its questions: star
 * rating, free text, or option buttons. Answers go into a Parameter list as the user types or taps
 * stars, and the answered array decides when the submit button is enabled. Leaving through submit,
 * close or back, remind, or a return from the store finishes the activity and starts the optional
 * nextActivity Intent; after submit, the thank-you page starts it instead. The static
 * feedbackPending flag keeps reportShown from repeating until a feedback or close report clears
 * it.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.resources.ResourceManager;
import com.renratro.android.common.R;
import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.servicecommon.ama.reporting.ReportingManager;
import com.renratro.android.servicecommon.ama.reporting.models.Parameter;
import com.renratro.android.servicecommon.ama.survey.reporting.AppRatingOptions;
import com.renratro.android.servicecommon.ama.survey.reporting.Survey;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyQuestion;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyReporter;
import com.renratro.android.util.locator.ServiceLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Manages the process of Surveying a user, reporting on the survey, and providing an interface to communicate the
 * survey results to the reporting service.
 */
public class SurveyActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(SurveyActivity.class);
    /**
     * Static, so it is shared by every instance and outlives one activity. It is set after
     * reportShown and cleared by the submit and close paths. The remind and store paths leave it
     * set.
     */
    private static boolean feedbackPending = false;

    /**
     * Request code for the store launch in rateApp; onActivityResult matches on it to finish once
     * the user comes back.
     */
    private static int REQUEST_CODE_STORE = 100;

    protected Survey survey;

    protected SurveyReporter surveyReporter;

    protected Intent nextIntent;

    /**
     * One flag per question, indexed in survey order. Optional questions start true and required
     * ones become true on input. allAnswered needs every flag to be true.
     */
    protected boolean[] answered;
    /**
     * Index of the STARS question in survey order. Questions are built in reverse, so with several
     * STARS questions it ends on the first one. It stays 0 when there is none.
     */
    protected int starIndex;
    /**
     * One Parameter per question, named by the question id and holding its current answer. It is
     * sent by reportFeedback and is filled in reverse survey order.
     */
    protected List<Parameter> parameters;
    protected CheckBox selectedStar;
    /**
     * Question id of the star rating; its parameter only receives ratingValue at submit time.
     */
    protected String selectedStarQuestionId;
    /**
     * Star count "1" to "5", or "0" for an unknown checkbox id; it stays null until a star is
     * clicked.
     */
    protected String ratingValue;
    @SuppressWarnings("FieldCanBeLocal")
    protected String actionId;
    /**
     * Buttons of the last OPTIONS question built, keyed by their "command" tag; setSubmitEnabled
     * looks up "submit" here.
     */
    private Map<String, Object> buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which happens below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        surveyReporter = SurveyReporter.getInstance(getApplicationContext());
        boolean validSurveyQuestions = false;

        Intent intent = getIntent();

        if (intent != null) {
            // Only a Survey instance is accepted. A missing or different extra leaves survey null,
            // and the activity finishes below.
            Serializable surveyObject = intent.getSerializableExtra("com.renratro.android.extra.survey.object");
            if (surveyObject instanceof Survey) {
                survey = (Survey) surveyObject;
            }

            if (survey != null) {
                setContentView(R.layout.survey_dialog);
                LinearLayout surveyDialogLinearLayout = findViewById(R.id.survey_dialog);
                // Returns false for a survey with no questions, which also leads to finish.
                validSurveyQuestions = buildQuestions(surveyDialogLinearLayout);
            }

            //Activity to start once the survey is done, if any
            nextIntent = intent.getParcelableExtra("nextActivity");

            //Action id is reported along with the survey being shown, so store it
            actionId = intent.getStringExtra("com.renratro.android.extra.intent.actionid");

        }

        if (validSurveyQuestions) {
            if (!feedbackPending) {
                /**
                 * Report the survey as shown only once, until it has been closed or submitted. A relaunch of the
                 * activity in between does not report it again.
                 */
                surveyReporter.reportShown(survey.getID(), actionId);
                feedbackPending = true;
            }
        } else {
            log.error("Survey was not deserialized correctly! Finishing the SurveyActivity,"
                    + " since it cannot function properly without a valid Survey object...");
            // The activity finishes without reporting anything.
            finish();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // ALWAYS_HIDDEN keeps the keyboard closed whenever the window gains focus, so it opens
        // only when a text field is tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Resources are released only on a real finish, not when another activity merely covers
        // this one.
        if (this.isFinishing()) {
            releaseResources();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close option and reports a close if one is pending.
        dismiss();
    }

    /**
     * Called when the close option is clicked
     *
     * @param view The view being clicked
     */
    public final void handleClose(View view) {
        dismiss();
    }

    /**
     * Handles a click on one of the rating stars (love it... hate it, etc)
     *
     * @param view - The View used to trigger clickStar
     */
    public final void clickStar(View view) {

        // A star checkbox toggles itself on click. A different previous star is unchecked here,
        // and updateStars then resets all five from the new selection.
        if (selectedStar != null && selectedStar.getId() != view.getId()) {
            selectedStar.setChecked(false);
        }

        selectedStar = (CheckBox) view;

        // Any star click counts as answering the rating question. Submit is enabled only if every
        // other question is answered too.
        answered[starIndex] = true;
        updateStars();
        setSubmitEnabled(allAnswered());
    }

    /**
     * @param view The view being clicked
     */
    public final void handleSendFeedback(View view) {

        // The rating is copied into parameters here rather than on each click, so only the final
        // selection is sent.
        if (selectedStarQuestionId != null && ratingValue != null) {
            updateParameter(selectedStarQuestionId, ratingValue);
        }

        // Feedback is reported only while the show is pending. Clearing the flag means a later
        // close reports nothing.
        if (feedbackPending) {
            surveyReporter.reportFeedback(parameters);
            feedbackPending = false;
        }

        // The class is resolved through ServiceLocator, so the activity started is whatever class
        // is registered for ThankYouActivity.
        Class<?> thankYouActivity = ServiceLocator.getInstance().resolve(ThankYouActivity.class);
        Intent intent = new Intent(this, thankYouActivity);
        // The store link on the thank-you page is always off when coming from a submit.
        intent.putExtra("com.renratro.android.extra.show.google.play.link.on.thank.you.page", false);

        if (null != nextIntent) {
            // Forwarded so that the thank-you page starts it on close, instead of this activity.
            intent.putExtra("nextActivity", nextIntent);
        }

        startActivity(intent);
        // Marked taken after a submit so the survey is not offered again.
        markSurveyTaken();
        finish();
    }

    /**
     * Handles the remind option: a value of 0 days stops the survey for good, any other number of days
     * postpones it by that many days.
     *
     * @param action The metadata of the clicked option
     */
    public final void handleAction(org.json.JSONObject action) {

        // A missing key leaves its value null. Without a value nothing is scheduled and the
        // activity just moves on; without a text the report gets a null id.
        String numDaysString = null;
        String actionID = null;
        try {
            numDaysString = action.getString("value");
        } catch (org.json.JSONException e) {
            log.debug("Exception while reading metaData", e);
        }

        try {
            actionID = action.getString("text");
        } catch (org.json.JSONException e) {
            log.debug("Exception while reading action text", e);
        }

        // "nil" is handled like an absent value.
        if (null != numDaysString && !numDaysString.equals("nil")) {

            // A non-zero count postpones the survey. For example, "3" becomes 3*24*60*60 = 259200,
            // the seconds in three days, and the remind time is set to the current time in
            // milliseconds.
            int numDays = Integer.parseInt(numDaysString);
            if (0 == numDays) {
                markSurveyTaken();
                surveyReporter.reportNoMoreReminders(actionID);
            } else {
                ReportingManager reportingManager = ReportingManager.getInstance(getApplicationContext());
                reportingManager.setRemindDelay(survey, (numDays * 24 * 60 * 60));
                reportingManager.setRemindTime(survey, System.currentTimeMillis());
                surveyReporter.reportRemindLater(actionID);
            }
        }

        // Unlike dismiss, no close is reported here and feedbackPending stays set.
        if (null != nextIntent) {
            startActivity(nextIntent);
        }

        finish();
    }

    private void markSurveyTaken() {
        // Store that the survey must not be shown again
        AppSettings.getInstance(this).setBoolean(Survey.PROPERTY_SURVEY_TAKEN_SHOW_NO_MORE, true);
    }

    /**
     * Reports the survey as closed, starts the next activity if there is one and finishes.
     */
    protected void dismiss() {
        // Only the first dismiss after a show reports the close.
        if (feedbackPending) {
            surveyReporter.reportClosed();
            feedbackPending = false;
        }

        if (null != nextIntent) {
            startActivity(nextIntent);
        }

        finish();
    }

    private void rateApp(org.json.JSONObject metaData) {
        // Resources are released and the survey is marked taken before the store opens, so it
        // counts as taken even if the user never comes back.
        surveyReporter.reportStoreOpened();
        releaseResources();
        markSurveyTaken();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_STORE);
    }

    /**
     * Builds a bold, white, 18sp text view with the question text. It is inserted at index 0,
     * above the views of questions built earlier.
     */
    private void addDescriptionView(ViewGroup surveyDialogLinearLayout, SurveyQuestion surveyQuestion) {

        TextView descriptionText = new TextView(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(30, 10, 30, 10);
        descriptionText.setLayoutParams(linearLayoutParams);
        descriptionText.setText(surveyQuestion.getText());
        descriptionText.setTextAppearance(this, R.style.DescriptionTextView);
        surveyDialogLinearLayout.addView(descriptionText, 0);
        // Set after setTextAppearance, so these override the size, color and typeface from the
        // style.
        descriptionText.setTextSize(18);
        descriptionText.setTextColor(getResources().getColor(R.color.white));
        descriptionText.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Returns false for a null or empty question list. Otherwise it adds the views for every
     * question, fills parameters and answered, and returns true. An unknown question type throws
     * IllegalArgumentException.
     */
    protected boolean buildQuestions(ViewGroup surveyDialogLinearLayout) {

        if (survey.getQuestions() == null || survey.getQuestions().size() == 0) {

            return false;
        }

        parameters = new ArrayList<Parameter>();
        answered = new boolean[survey.getQuestions().size()];

        //Survey questions have to be added in the reverse, as they are added just above the button row on the
        //bottom of the layout. The more questions you add the more they are "pushed" up.
        for (int iQuestion = survey.getQuestions().size() - 1; iQuestion >= 0; iQuestion--) {

            SurveyQuestion surveyQuestion = (SurveyQuestion) survey.getQuestions().get(iQuestion);

            String id = String.valueOf(surveyQuestion.getId());
            // Each answer starts as an empty string until input arrives.
            Parameter question = new Parameter(id, "");
            parameters.add(question);

            //Optional questions count as answered from the start
            answered[iQuestion] = !surveyQuestion.isRequired();

            switch (surveyQuestion.getType()) {
                case STARS:

                    // "nil" marks a question without description text, so no description view is
                    // added.
                    if (!surveyQuestion.getText().equals("nil")) {
                        addDescriptionView(surveyDialogLinearLayout, surveyQuestion);
                    }
                    View starQuestion = View.inflate(this, R.layout.app_experience, null);
                    // Inserted at index 1, so when a description was just added at index 0 it
                    // lands right below it.
                    surveyDialogLinearLayout.addView(starQuestion, 1);
                    // With several STARS questions, the last one built, which is the first in
                    // survey order, wins.
                    selectedStarQuestionId = id;
                    starIndex = iQuestion;

                    break;

                case TEXT:

                    if (!surveyQuestion.getText().equals("nil")) {
                        addDescriptionView(surveyDialogLinearLayout, surveyQuestion);
                    }

                    EditText surveyEditText = (EditText) View.inflate(this, R.layout.survey_question_feedback, null);
                    LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    editTextLayoutParams.setMargins(30, 10, 30, 40);
                    surveyEditText.setLayoutParams(editTextLayoutParams);

                    // The length limits come from the metadata of option 0 of this question.
                    org.json.JSONObject metaData = SurveyEventSender.getMetaData(surveyQuestion, 0);
                    // -1 means no limit. A value whose read fails stays -1.
                    int maxLength = -1;
                    int minLength = -1;

                    if (null != metaData) {
                        try {
                            maxLength = metaData.getInt("maxLength");
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            minLength = metaData.getInt("minLength");
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A LengthFilter is installed only when maxLength was read; it drops input
                    // past that many characters.
                    if (maxLength != -1) {
                        InputFilter[] FilterArray = new InputFilter[1];
                        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                        surveyEditText.setFilters(FilterArray);
                    }

                    boolean isRequired = surveyQuestion.isRequired();

                    QuestionTextWatcher questionTextWatcher =
                            new QuestionTextWatcher(surveyEditText, id, iQuestion, minLength, isRequired);

                    surveyEditText.addTextChangedListener(questionTextWatcher);

                    surveyDialogLinearLayout.addView(surveyEditText, 1);

                    break;

                case OPTIONS:

                    // Replaced for each OPTIONS question, so only the last one built keeps its
                    // buttons here.
                    buttons = new HashMap<String, Object>();

                    List<AppRatingOptions> options = surveyQuestion.getOptions();

                    if (!surveyQuestion.getText().equals("nil")) {
                        addDescriptionView(surveyDialogLinearLayout, surveyQuestion);
                    }

                    if (null != options) {
                        int size = options.size();
                        for (int iOption = 0; iOption < size; iOption++) {

                            // Each option has its own metadata, which its ButtonClickListener also
                            // receives.
                            metaData = SurveyEventSender.getMetaData(surveyQuestion, iOption);
                            Button newOption = new Button(this);
                            LinearLayout.LayoutParams layoutParams =
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.weight = 1;
                            layoutParams.setMargins(30, 10, 30, 10);

                            newOption.setLayoutParams(layoutParams);

                            newOption.setOnClickListener(new ButtonClickListener(metaData));

                            try {
                                String text = null;
                                String tag = null;
                                int emphasis = 0;

                                // Without metadata the button gets no text and a null tag, so
                                // clicks fall into the listener's default branch.
                                if (null != metaData) {
                                    text = metaData.getString("text");
                                    tag = metaData.getString("command");
                                    emphasis = metaData.getInt("emphasis");
                                }

                                newOption.setText(text);
                                newOption.setTextSize(18);
                                newOption.setTag(tag);

                                // Submit starts disabled; clickStar and the text watchers turn it
                                // on.
                                if ("submit".equals(tag)) {
                                    newOption.setEnabled(false);
                                }

                                // Emphasis 1 means bold; any other value keeps the default
                                // typeface.
                                if (1 == emphasis) {
                                    newOption.setTypeface(null, Typeface.BOLD);
                                }
                                buttons.put(tag, newOption);
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }

                            // Appended at the end, after the views inserted at indexes 0 and 1.
                            surveyDialogLinearLayout.addView(newOption);
                        }
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Invalid SurveyQuestion Type: " + surveyQuestion.getType());
            }
        }

        return true;
    }

    /**
     * Maps the selected checkbox id to a count from 5 (love) down to 1 (hate), then checks that
     * star and every lower one. For example, "like" gives 4: like, ok, dont_like and hate are
     * checked and love is unchecked.
     */
    private void updateStars() {

        int stars;

        if (selectedStar.getId() == R.id.app_experience_love_star) {
            stars = 5;
        } else if (selectedStar.getId() == R.id.app_experience_like_star) {
            stars = 4;
        } else if (selectedStar.getId() == R.id.app_experience_ok_star) {
            stars = 3;
        } else if (selectedStar.getId() == R.id.app_experience_dont_like_star) {
            stars = 2;
        } else if (selectedStar.getId() == R.id.app_experience_hate_star) {
            stars = 1;
        } else {
            //No known star was selected
            stars = 0;
        }

        getLoveStar().setChecked(stars == 5);
        getLikeStar().setChecked(stars >= 4);
        getOkStar().setChecked(stars >= 3);
        getDontLikeStar().setChecked(stars >= 2);
        getHateStar().setChecked(stars >= 1);

        ratingValue = String.valueOf(stars);
    }

    /**
     * Sets the value on every parameter with this name; no match leaves the list unchanged.
     */
    private void updateParameter(String key, String value) {
        for (Parameter parameter : parameters) {
            if (parameter.getName().equals(key)) {
                parameter.setValue(value);
            }
        }
    }

    private void setSubmitEnabled(boolean enabled) {
        // Does nothing when there is no OPTIONS question or no button tagged "submit".
        Button button = null != buttons ? (Button) buttons.get("submit") : null;
        if (null != button) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Returns true for an empty array.
     */
    private boolean allAnswered() {
        for (boolean questionAnswered : answered) {
            if (!questionAnswered) {
                return false;
            }
        }
        return true;
    }

    private void releaseResources() {
        ResourceManager.release(getApplicationContext());
    }

    private CheckBox getLoveStar() {
        return (CheckBox) findViewById(R.id.app_experience_love_star);
    }

    private CheckBox getLikeStar() {
        return (CheckBox) findViewById(R.id.app_experience_like_star);
    }

    private CheckBox getOkStar() {
        return (CheckBox) findViewById(R.id.app_experience_ok_star);
    }

    private CheckBox getDontLikeStar() {
        return (CheckBox) findViewById(R.id.app_experience_dont_like_star);
    }

    private CheckBox getHateStar() {
        return (CheckBox) findViewById(R.id.app_experience_hate_star);
    }

    /**
     * Only the store launch from rateApp is handled. It finishes without reporting a close.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // returning from google play
        if (requestCode == REQUEST_CODE_STORE) {
            if (null != nextIntent) {
                startActivity(nextIntent);
            }
            finish();
        }
    }

    /**
     * Routes an option button click by the view's tag. String.valueOf turns a null tag into
     * "null", which hits the default and does nothing.
     */
    private class ButtonClickListener implements View.OnClickListener {

        private org.json.JSONObject actionData;

        public ButtonClickListener(org.json.JSONObject metaData) {
            this.actionData = metaData;
        }

        @Override
        public void onClick(View view) {

            switch (String.valueOf(view.getTag())) {

                case "submit":

                    // submit feedback
                    handleSendFeedback(view);
                    break;

                // close the dialog
                case "close":

                    handleClose(view);
                    break;

                case "open":

                    // open google play and rate the app...
                    rateApp(actionData);
                    break;

                case "remind":

                    // remind later or never again
                    handleAction(actionData);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Keeps one text question's parameter and answered flag in step with its EditText on every
     * change.
     */
    private final class QuestionTextWatcher implements TextWatcher {

        private final EditText editText;
        private final String questionId;
        private final int questionIndex;
        private final int minLength;
        private final boolean required;

        public QuestionTextWatcher(EditText editText, String questionId, int questionIndex, int minLength,
                                   boolean required) {
            this.editText = editText;
            this.questionId = questionId;
            this.questionIndex = questionIndex;
            // -1 becomes 0, so a required question then needs at least one character.
            this.minLength = minLength != -1 ? minLength : 0;
            this.required = required;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String value = this.editText.getText().toString();

            updateParameter(this.questionId, value);

            boolean enabled = true;

            if (this.required) {
                // The text must be longer than minLength: with minLength 3, four characters are
                // needed. The submit state here follows this question alone, not allAnswered.
                enabled = value.length() > this.minLength;
                answered[this.questionIndex] = value.length() > this.minLength;
            } else {
                // Optional text questions count as answered whatever was typed.
                answered[this.questionIndex] = true;
            }

            setSubmitEnabled(enabled);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            //Nothing to do here.
        }

        @Override
        public void afterTextChanged(Editable s) {

            //Nothing to do here.
        }
    }
}
