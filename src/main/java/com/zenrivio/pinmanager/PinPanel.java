/*
 * Provides the PIN entry field and an on-screen keyboard that swaps from the pin_keyboard layout
 * to pin_keyboard_ok once the entry reaches the minimum length. Digits arrive through onText and
 * are capped at the maximum length. The done key hands the current text to the
 * AuthenticateListener, and delete removes one digit or clears the whole entry after a warning.
 * The views are bound in onFinishInflate, so reset and showWarning need inflation to have happened
 * first.
 */
package com.zenrivio.pinmanager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.pinmanager.resources.R;

/**
 * This views represents a subset of on-screen digit keyboard which supports only digit keys.
 * 
 */
public class PinPanel extends RelativeLayout implements KeyboardView.OnKeyboardActionListener {

    private Keyboard digitKeyboard;
    private Keyboard okKeyboard;
    private KeyboardView keyboardView;
    private AuthenticateListener authListener;
    private EditText pinText;
    /**
     * Defaults used until setPinLengthRange is called; AskPinView sets both bounds to 6.
     */
    private int minPinLength = 4;
    private int maxPinLength = 9;
    private boolean warningMode = false;
    /**
     * Captured in onFinishInflate before the custom background is applied, and put back when
     * warning mode ends.
     */
    private Drawable defaultBackground;
    private ColorStateList defaultTextColors;

    public interface AuthenticateListener {
        void onAuthenticate(String pin);
    }

    public PinPanel(Context context) {
        super(context);
    }

    public PinPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinPanel(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    // A hack to re-init keyboard after config changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        removeAllViews();
        onFinishInflate();
    }

    public void setPinLengthRange(int minLength, int maxLength) {
        // An invalid range is ignored and the previous bounds stay, for example (0, 6) or (6, 4).
        if (minLength > 0 && maxLength >= minLength) {
            minPinLength = minLength;
            maxPinLength = maxLength;
        }
    }

    public void setOnAuthenticateListener(AuthenticateListener authenticateCallback) {
        authListener = authenticateCallback;
    }

    /**
     * Clears the entry and the warning state, and returns to the pin_keyboard layout.
     */
    public void reset() {
        setWarningMode(false);
        pinText.setText("");
        keyboardView.setKeyboard(digitKeyboard);
    }

    /**
     * Keeps the entered text but colors it red, and the next onText or delete clears it.
     */
    public void showWarning() {
        setWarningMode(true);
        keyboardView.setKeyboard(digitKeyboard);
    }

    @Override
    protected void onFinishInflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        try {
            inflater.inflate(R.layout.pin_panel, this);
        } catch (Exception ex) {
            Logger.debug("PinPanel", "", ex);
        }
        pinText = findViewById(R.id.pin_text);
        defaultBackground = pinText.getBackground();
        defaultTextColors = pinText.getTextColors();
        // Stops the system soft keyboard from opening on focus, since input comes from the
        // embedded KeyboardView. This method exists from API 21.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set for LL and later
            pinText.setShowSoftInputOnFocus(false);
        }
        pinText.setBackgroundResource(R.drawable.ask_pin_edit_text_bg);
        // Both keyboards are built once per inflation, and onText and onRelease switch between
        // them.
        digitKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard);
        okKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard_ok);
        keyboardView = findViewById(R.id.pin_keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setKeyboard(digitKeyboard);
        super.onFinishInflate();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audio.playSoundEffect(android.media.AudioManager.FX_KEY_CLICK);
        // As in DigitInputPanel, the click sound plays even when disabled, which is the state
        // AskPinView leaves after a failed PIN.
        if (!isEnabled()) {
            return;
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_DONE:
                if (null != authListener) {
                    // The text is passed as typed, with no length check at this point.
                    authListener.onAuthenticate(pinText.getText().toString());
                }
                break;
            case Keyboard.KEYCODE_DELETE:
                if (warningMode) {
                    pinText.setText("");
                    setWarningMode(false);
                } else {
                    CharSequence seq = pinText.getText();
                    int length = seq.length();
                    if (0 < length) {
                        pinText.setText(seq.subSequence(0, length - 1));
                        // length is the count before the delete, so with a minimum of 6, deleting
                        // from six digits leaves five and restores pin_keyboard.
                        if (minPinLength == length) {
                            keyboardView.setKeyboard(digitKeyboard);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onText(CharSequence text) {
        if (!isEnabled()) {
            return;
        }
        // After a warning, the first new digit replaces the rejected PIN rather than extending it.
        if (warningMode) {
            setWarningMode(false);
            pinText.setText("");
            keyboardView.setKeyboard(digitKeyboard);
        }
        CharSequence seq = pinText.getText();
        // Example with the range 6..6: at five digits the sixth is appended and, reaching the
        // minimum, switches to pin_keyboard_ok; at six digits further text is dropped.
        if (maxPinLength > seq.length()) {
            pinText.append(text);
            if (minPinLength <= pinText.getText().length()) {
                keyboardView.setKeyboard(okKeyboard);
            }
        }
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public void swipeDown() {
    }

    @SuppressWarnings("deprecation")
    private void setWarningMode(boolean on) {
        // Only a change of state touches the view. Turning it on sets opaque red text, and turning
        // it off restores the saved background and text colors.
        if (warningMode != on) {
            if (on) {
                pinText.setTextColor(0xFFFF0000);
            } else {
                pinText.setBackgroundDrawable(defaultBackground);
                pinText.setTextColor(defaultTextColors);
            }
            warningMode = on;
        }
    }
}
