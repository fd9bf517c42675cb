/*
 * Hosts the pin_panel layout with its own text field hidden, and drives a separate TextView, set
 * through setTextView, from the on-screen digit keyboard. Key output text arrives in onText and is
 * appended to that target, while onRelease acts only on delete. Both do nothing while the panel is
 * disabled or no target is set. A configuration change removes every child and runs
 * onFinishInflate again to rebuild the keyboard.
 */
package com.zenrivio.pinmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.pinmanager.resources.R;
import com.zenrivio.widget.RelativeLayout;

/**
 * This views represents a subset of on-screen digit keyboard.
 */
@SuppressWarnings("unused")
public class DigitInputPanel extends com.zenrivio.widget.RelativeLayout implements KeyboardView.OnKeyboardActionListener {

    private Keyboard digitKeyboard;
    private KeyboardView keyboardView;
    private TextView targetText;

    public DigitInputPanel(Context context) {
        super(context);
    }

    public DigitInputPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitInputPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Target text view that we should exercise key events on
     */
    public void setTextView(TextView tv) {
        // May be null, in which case key events change nothing. An EditText target gets
        // selection-aware deletes, and any other TextView loses its last character.
        targetText = tv;
    }

    // A hack to re-init keyboard after config changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Removing the children first keeps a second copy of pin_panel from being inflated beside
        // the first.
        removeAllViews();
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        try {
            // Inflating into this view attaches the layout's children here. A failure is only
            // logged at debug level.
            inflater.inflate(R.layout.pin_panel, this);
        } catch (Exception ex) {
            Logger.debug("DigitInputPanel", "", ex);
        }
        EditText et = findViewById(R.id.pin_text);
        // The layout's own text field is hidden because typed digits go to the target view
        // instead.
        et.setVisibility(View.GONE);
        digitKeyboard = new Keyboard(getContext(), R.xml.pin_keyboard);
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

    /**
     * Process action key code. Only the delete action is handled.
     */
    @Override
    public void onRelease(int primaryCode) {
        // The click sound plays before the enabled check, so a disabled panel still clicks but
        // edits nothing.
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audio.playSoundEffect(android.media.AudioManager.FX_KEY_CLICK);
        if (!isEnabled()) {
            return;
        }

        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            if (targetText != null) {
                if (targetText instanceof EditText) {
                    EditText ed = (EditText) targetText;
                    int start = ed.getSelectionStart();
                    int end = ed.getSelectionEnd();
                    Editable editable = ed.getText();
                    // Example: with "12345", the cursor at 3 and no selection, index 2 is deleted,
                    // leaving "1245"; a selection from 1 to 4 deletes "234". A cursor at 0 or an
                    // invalid selection deletes nothing.
                    if (isValidSelection(editable, start, end)) {
                        if (start != end) {
                            editable.delete(start, end);
                        } else if (0 < end) {
                            editable.delete(end - 1, end);
                        }
                    }
                } else {
                    // A plain TextView has no cursor, so its last character is dropped, and empty
                    // text is left as it is.
                    CharSequence seq = targetText.getText();
                    int length = seq.length();
                    if (0 < length) {
                        targetText.setText(seq.subSequence(0, length - 1));
                    }
                }
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
        if (!isEnabled()) {
            return;
        }
        Logger.error("xxxx", "onText");
        if (targetText != null) {
            targetText.append(text);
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

    /**
     * True only when 0 <= start <= end <= length. A reversed selection, with start after end, is
     * rejected rather than swapped.
     */
    private static boolean isValidSelection(CharSequence editable, int start, int end) {
        if (start >= 0 && start <= end && end <= editable.length()) {
            return true;
        }
        return false;
    }
}
