/*
 * Runs the security-question setup screen: the user picks a question in each visible spinner and
 * types an answer, and the picks and answers are saved as one '#'-joined string in SettingsStore.
 * questionCount decides how many pairs show: 3 shows all, 2 hides the first pair, and 1 leaves
 * only the third pair. Each time the screen resumes it may ask for the PIN first, through
 * startActivityForResult. On success the saved answers are put back into the fields; on failure
 * the screen finishes. The static sInitialSelection flag is shared by every spinner listener, so
 * the spinner callbacks on first show do not move focus.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.EditText;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.taskScheduler.SecurityQuestionTipTask;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

public class SecurityQuestionActivity extends PinProtectedActivity implements ActivityPlugin {
    /**
     * Static, so its value lives across instances; saveAnswers, cancelSetup and onDestroy set it
     * back to true for the next time the screen opens.
     */
    public static boolean sInitialSelection = true;

    private Activity activity;
    private Spinner questionSpinner;
    /**
     * True while a PIN or create-PIN screen is open for this activity; it is kept across
     * recreation so a rebuilt activity does not open a second prompt.
     */
    private boolean askingPin = false;
    /**
     * Elapsed-realtime of the last accepted PIN. It starts at 0, so any non-negative last start
     * time from ActivityStackLauncher asks for the PIN on first resume.
     */
    private long pinTimestamp = 0;
    /**
     * Set when the PIN result is a rejection but the activity is not in the foreground; onResume
     * then does the finish.
     */
    private boolean finishRequested = false;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        if (savedInstanceState != null) {
            askingPin = savedInstanceState.getBoolean("mfe.pin_sp.askingPin");
            pinTimestamp = savedInstanceState.getLong("mfe.pin_sp.pinTS");
        }

        setupAnswerFields();
    }

    /**
     * Wires each answer field so the keyboard's Next key moves to the following visible field and
     * Done on the last field saves. It hides the pairs not needed for questionCount. The
     * questionSpinner field is reassigned three times and ends up holding the third spinner.
     */
    private void setupAnswerFields() {
        EditText answer = findViewById(R.id.answer1);
        // filter out User-ineligible characters from answers
        InputFilter filter = new AnswerInputFilter(null);
        InputFilter[] filters = {filter};

        questionSpinner = findViewById(R.id.spinner_question_1);
        // The first pair is used only when three questions are asked; otherwise both of its views
        // are hidden, so the isShown checks in saveAnswers skip them.
        if (questionCount == 3) {
            answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditText answer = findViewById(R.id.answer2);
                        answer.setFocusable(true);
                        answer.setFocusableInTouchMode(true);
                        answer.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            answer.setSingleLine(true);
            answer.setLines(1);
            answer.setHorizontallyScrolling(false);
            answer.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            answer.setFilters(filters);
            questionSpinner.setOnItemSelectedListener(new QuestionSpinnerListener());
        }
        else {
            answer.setVisibility(View.GONE);
            questionSpinner.setVisibility(View.GONE);
        }

        answer = findViewById(R.id.answer2);
        questionSpinner = findViewById(R.id.spinner_question_2);
        // The second pair is used when two or three questions are asked.
        if (questionCount > 1) {
            answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditText answer = findViewById(R.id.answer3);
                        answer.setFocusable(true);
                        answer.setFocusableInTouchMode(true);
                        answer.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            answer.setSingleLine(true);
            answer.setLines(1);
            answer.setHorizontallyScrolling(false);
            answer.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            answer.setFilters(filters);
            questionSpinner.setOnItemSelectedListener(new QuestionSpinnerListener());
        }
        else {
            answer.setVisibility(View.GONE);
            questionSpinner.setVisibility(View.GONE);
        }

        // The third pair is always shown, so it gets the Done action that hides the keyboard and
        // calls saveAnswers.
        answer = findViewById(R.id.answer3);
        answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    saveAnswers();
                    return true;
                }
                return false;
            }
        });
        answer.setSingleLine(true);
        answer.setLines(1);
        answer.setHorizontallyScrolling(false);
        answer.setImeOptions(EditorInfo.IME_ACTION_DONE);
        answer.setFilters(filters);
        questionSpinner = findViewById(R.id.spinner_question_3);
        questionSpinner.setOnItemSelectedListener(new QuestionSpinnerListener());

        // Focus starts on the first visible answer: answer1 for three questions, answer2 for two,
        // and for one question nothing is focused here.
        if (questionCount == 3) {
            answer = findViewById(R.id.answer1);
            answer.setFocusable(true);
            answer.setFocusableInTouchMode(true);
            answer.requestFocus();
        }
        else if (questionCount == 2) {
            answer = findViewById(R.id.answer2);
            answer.setFocusable(true);
            answer.setFocusableInTouchMode(true);
            answer.requestFocus();
        }
        // The keyboard is hidden after the focus request, so the field holds focus without the
        // keyboard popping up on open.
        hideKeyboard();
    }

    /**
     * Refills the visible fields from savedAnswer1..3 after the PIN is accepted. Clearing and then
     * appending passes the text through the answer filter again.
     */
    private void restoreAnswers() {
        EditText answer;
        if (questionCount == 3) {
            answer = findViewById(R.id.answer1);
            answer.setText("");
            answer.append(savedAnswer1);
        }
        if (questionCount > 1) {
            answer = findViewById(R.id.answer2);
            answer.setText("");
            answer.append(savedAnswer2);
        }
        answer = findViewById(R.id.answer3);
        answer.setText("");
        answer.append(savedAnswer3);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or askingPin and pinTimestamp are lost
        // when the activity is recreated.
        outState.putBoolean("mfe.pin_sp.askingPin", askingPin);
        outState.putLong("mfe.pin_sp.pinTS", pinTimestamp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // A PIN rejection that came in while paused is acted on here, now that the activity is in
        // the foreground.
        if (finishRequested) {
            finishSafely();
        } else if (!askingPin) {
            ActivityStackLauncher launcher = new ActivityStackLauncher(activity);
            long lastStartTime = launcher.getLastStartTime();
            // Asks again only if the stack launcher recorded a start at or after the last accepted
            // PIN; after success pinTimestamp moves to now, so plain resumes do not prompt.
            if (lastStartTime >= pinTimestamp) {
                askingPin = true;
                launchAuthFlow();
            }
        }
    }

    /**
     * Finishes through a posted task rather than directly, and any exception from finish is logged
     * instead of thrown.
     */
    private void finishSafely() {
        TaskRunner.post(new Runnable() {
            private String tag = "SecurityQuestionActivity";
            @Override
            public void run() {
                try {
                    finish();
                }
                catch (Exception e) {
                    Logger.error(tag, "onResume()", e);
                }
            }
        });
    }

    private void launchAuthFlow() {
        // Activation comes first: when that build config is on and the phone is not activated, the
        // activation screen opens and this screen closes with no PIN request.
        if(ConfigManager.getInstance(activity).isIntelBuildEnabled()
                 && !SettingsStore.getInstance(activity).isActivated()){
            startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(activity));
            finishSafely();
        } else {
            String pinValue = SettingsStore.getInstance(activity).getPinValue();
            if(TextUtils.isEmpty(pinValue)) {
                // With no PIN stored, the user creates one (request 5); otherwise the existing PIN
                // is asked for (request 11). onCustomActivityResult checks for both codes.
                startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.getIntentObj(activity), 5);
            } else {
                startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(activity), 11);
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Each field is tried on its own, so a failure on one field still lets the keyboard be
        // hidden from the others.
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.answer1)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            catch (Exception e) {
            }
            try {
                imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.answer2)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            catch (Exception e) {
            }
            try {
                imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.answer3)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    protected void saveAnswers() {
        Spinner sp1 = findViewById(R.id.spinner_question_1);
        Spinner sp2 = findViewById(R.id.spinner_question_2);
        Spinner sp3 = findViewById(R.id.spinner_question_3);

        // Position 0 counts as no choice; a visible spinner left at 0 stops the save with the same
        // empty-answer toast.
        if ((sp1.isShown() && selection1 == 0) ||
                (sp2.isShown() && selection2 == 0) ||
                (sp3.isShown() && selection3 == 0)) {
            MessageToast.makeText(getApplicationContext(), R.string.ws_security_empty_answer, Toast.LENGTH_LONG).show();
            return;
        }

        EditText a1 = findViewById(R.id.answer1);
        String answer1 = a1.getText().toString().trim();
        EditText a2 = findViewById(R.id.answer2);
        String answer2 = a2.getText().toString().trim();
        EditText a3 = findViewById(R.id.answer3);
        String answer3 = a3.getText().toString().trim();

        // Answers are trimmed first, so an answer made only of spaces counts as empty for a
        // visible field.
        if ((a1.isShown() && TextUtils.isEmpty(answer1)) ||
            (a2.isShown() && TextUtils.isEmpty(answer2)) ||
            (a3.isShown() && TextUtils.isEmpty(answer3))) {
            MessageToast.makeText(getApplicationContext(), R.string.ws_security_empty_answer, Toast.LENGTH_LONG).show();
            return;
        }

        // Pairs run in field order, as question position, '#', answer. For example, two questions
        // with selection2 4 "blue" and selection3 7 "rex" give "4#blue#7#rex". The answer filter
        // keeps '#' out of answers.
        String qnAndAns = "";
        switch (questionCount) {
            case 1:
                qnAndAns = selection3 + "#" + answer3;
                break;
            case 2:
                qnAndAns = selection2 + "#" + answer2
                    + "#" + selection3 + "#" + answer3;
                break;
            case 3:
                qnAndAns = selection1 + "#" + answer1
                    + "#" + selection2 + "#" + answer2
                    + "#" + selection3 + "#" + answer3;
                break;
        }

        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        settings.setSecurityAnswers(qnAndAns);

        // After saving, the pending reminder and the notification with Constants.CODE are cleared
        // so the user is not prompted again.
        SecurityQuestionTipTask.cancelReminder(getApplicationContext());

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.CODE);

        sInitialSelection = true;
        finish();
    }

    @Override
    protected void cancelSetup() {
        //reset the state to initial state
        sInitialSelection = true;
        finish();
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        // Only the two PIN request codes launched by launchAuthFlow are handled here; other
        // results go only to the superclass.
        if ((5 == requestCode) || (11 == requestCode)) {
            // The PIN request has returned
            askingPin = false;
            // Result codes 3 and 999 count as acceptance; any other result code closes the screen.
            if ((3 == resultCode) || (999 == resultCode)) {
                pinTimestamp = SystemClock.elapsedRealtime();

                restoreAnswers();
            } else {
                // The PIN was not accepted
                finishRequested = true;
                // finish is called at once only while resumed; otherwise onResume picks up
                // finishRequested.
                if (resumed) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The next time the screen opens, its first spinner callbacks will again leave focus
        // alone.
        super.onDestroy();
        // reset the initial selection state on exiting this screen
        // so that on next call, it is reset to initial state.
        sInitialSelection = true;
    }

    /**
     * Records each spinner's chosen position in selection1..3. It rejects a question already
     * chosen in another spinner, and once the first callbacks are past it moves focus to the
     * matching answer.
     */
    private class QuestionSpinnerListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            int parentID = parent.getId();
            // Position 0 is always allowed, since any number of spinners may sit on no choice at
            // once.
            if (pos != 0 && !isSelectionAllowed(parentID, pos)) {

                MessageToast.makeText(getApplicationContext(),
                        getText(R.string.ws_security_invalid_selection), Toast.LENGTH_LONG).show();
                // Setting position 0 sends another onItemSelected with pos 0, which stores 0 as
                // that spinner's selection.
                parent.setSelection(0);
                return;
            }
            if (parentID == R.id.spinner_question_1) {
                selection1 = pos;
                // While the shared flag is true, only the position is stored and focus stays where
                // setupAnswerFields put it.
                if (sInitialSelection){
                    return;
                }
                EditText answer = findViewById(R.id.answer1);
                answer.setFocusable(true);
                answer.setFocusableInTouchMode(true);
                answer.requestFocus();
            }
            else if (parentID == R.id.spinner_question_2) {
                selection2 = pos;
                if (sInitialSelection){
                    return;
                }
                EditText answer = findViewById(R.id.answer2);
                answer.setFocusable(true);
                answer.setFocusableInTouchMode(true);
                answer.requestFocus();
            }
            else if (parentID == R.id.spinner_question_3) {
                selection3 = pos;
                // Only the third spinner clears the flag, so from its first callback on, every
                // later pick in any spinner moves focus.
                if (sInitialSelection){
                    sInitialSelection = false;
                    return;
                }
                EditText answer = findViewById(R.id.answer3);
                answer.setFocusable(true);
                answer.setFocusableInTouchMode(true);
                answer.requestFocus();
            }
       }

        /**
         * A position is rejected if it equals the stored selection of either other spinner. Hidden
         * spinners keep their stored value and still take part.
         */
        private boolean isSelectionAllowed(int spinnerId, int pos) {
            if (spinnerId == R.id.spinner_question_1) {
                if (pos == selection2 || pos == selection3) {
                    return false;
                }
            }
            else if (spinnerId == R.id.spinner_question_2) {
                if (pos == selection1 || pos == selection3) {
                    return false;
                }
            }
            else if (spinnerId == R.id.spinner_question_3) {
                if (pos == selection1 || pos == selection2) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Keeps only letters, digits and space characters in answers. Other characters are dropped, so
     * typing "ab-c" gives "abc".
     */
    private static class AnswerInputFilter implements InputFilter {
        private final Drawable icon;

        AnswerInputFilter(final Drawable icon) {
            this.icon = icon;
        }

        @Override
        public CharSequence filter(final CharSequence source, final int start,
                final int end, final Spanned dest, final int dstart, final int dend) {

            // Built fresh for each edit from source[start, end); the dest arguments are not used.
            SpannableStringBuilder out = new SpannableStringBuilder();
            boolean disallowedChar = false;
            
            // check whether to replace the source user input or not
            for (int i = start; i < end; i++) {
                char letter = source.charAt(i);
                // Letters and digits are copied and do not mark the edit as changed.
                if (Character.isLetterOrDigit(letter)) {
                    // append allowed character
                    out.append(letter);
                    continue;
                }
                else if (Character.isSpaceChar(letter)) {
                    out.append(letter);
                    // without an icon, spaces are kept as they are
                    if (icon == null) {
                        continue;
                    }
                    int s = out.length() - 1;
                    // set invalid character indicator icon in place of the filtered out character
                    out.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), s, s + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Reached for spaces when an icon is set, and for every character that is neither
                // letter, digit nor space; that character was not appended, so it is removed.
                disallowedChar = true;
            }
            // Returning null keeps the source text unchanged; the filtered copy is returned only
            // when something was removed or marked.
            return disallowedChar ? out : null;
        }
    }
}
