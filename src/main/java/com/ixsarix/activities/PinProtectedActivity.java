package com.ixsarix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.ixsarix.resources.R;

/**
 * The base of the security-question setup: shows the question and answer slots with save and
 * cancel, and keeps the typed answers while the PIN step covers the screen, so the screen can
 * put them back once the PIN is accepted.
 */
public abstract class PinProtectedActivity extends IxsaRixActivity {
    /** How many questions are asked: the screen has three slots. */
    protected int questionCount = 3;
    /** The chosen question of each slot (index into ws_security_questions, 0 for none). */
    protected int selection1 = 0;
    protected int selection2 = 0;
    protected int selection3 = 0;
    /** The answers typed when the screen was last left. */
    protected String savedAnswer1 = "";
    protected String savedAnswer2 = "";
    protected String savedAnswer3 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_question_setup);
        findViewById(R.id.security_question_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnswers();
            }
        });
        findViewById(R.id.security_question_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSetup();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        savedAnswer1 = ((TextView) findViewById(R.id.answer1)).getText().toString();
        savedAnswer2 = ((TextView) findViewById(R.id.answer2)).getText().toString();
        savedAnswer3 = ((TextView) findViewById(R.id.answer3)).getText().toString();
    }

    /** Stores the chosen questions and their answers. */
    protected abstract void saveAnswers();

    /** Leaves the setup without storing anything. */
    protected abstract void cancelSetup();
}
