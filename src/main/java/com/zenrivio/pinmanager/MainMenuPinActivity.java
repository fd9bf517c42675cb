package com.zenrivio.pinmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.pinmanager.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * The app's PIN prompt (SHOW_MAIN_MENU_ASK_PIN): an AskPinView as the screen, with the wrong-PIN
 * limits of LimitPINAttemptsUtils. The right PIN answers 999 (opened in place of the main menu, it
 * opens the main menu), back answers RESULT_CANCELED. Extras
 * (keys under this class's name): reason (what the PIN is asked for), enterPin (the prompt), submit.
 */
public class MainMenuPinActivity extends Activity {
    static final int RESULT_PIN_CORRECT = 999;
    private static final String EXTRA = MainMenuPinActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PinView view = new PinView();
        view.setSubmitButtonText(getIntent().getStringExtra(EXTRA + ".submit"));
        setContentView(view);
    }

    private class PinView extends AskPinView {
        PinView() {
            super(MainMenuPinActivity.this);
        }

        @Override
        public View getContentView() {
            Intent intent = getIntent();
            LinearLayout content = new LinearLayout(MainMenuPinActivity.this);
            content.setOrientation(LinearLayout.VERTICAL);
            String reason = intent.getStringExtra(EXTRA + ".reason");
            if (!TextUtils.isEmpty(reason)) {
                TextView reasonText = new TextView(MainMenuPinActivity.this);
                reasonText.setText(reason);
                content.addView(reasonText);
            }
            String prompt = intent.getStringExtra(EXTRA + ".enterPin");
            TextView promptText = new TextView(MainMenuPinActivity.this);
            promptText.setText(TextUtils.isEmpty(prompt) ? getString(R.string.ws_pin_prompt) : prompt);
            content.addView(promptText);
            return content;
        }

        @Override
        public void onPinCorrect() {
            setResult(RESULT_PIN_CORRECT);
            if (getCallingActivity() == null) {
                // Asked in place of the main menu (the start's PIN check): the right PIN opens it.
                startActivity(QuaveVexIntents.SHOW_MAIN_MENU.getIntentObj(MainMenuPinActivity.this));
            }
            finish();
        }

        @Override
        public void onCancel() {
            setResult(RESULT_CANCELED);
            finish();
        }

        @Override
        public void onPinFailed() {
        }

        @Override
        public void onRetry() {
            messageBanner.setVisibility(View.GONE);
            pinPanel.reset();
        }

        @Override
        public void hidePinOverlay() {
            floatingViewHolder.setVisibility(View.GONE);
        }

        @Override
        public void onPinEntryEnabled(boolean enabled) {
            pinPanel.setEnabled(enabled);
        }

        @Override
        public void onErrorMessage(CharSequence message) {
            errorText.setText(message);
            messageBanner.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onCaptureRequested(String reason) {
            sendBroadcast(QuaveVexIntents.SNAPSHOT_CLICK.getIntentObj(MainMenuPinActivity.this));
        }
    }
}
