package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.lock.activity.LockScreenActivity;
import com.renratro.android.util.util.InputCharFilter;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Lock screen whose password comes from DeviceInfo. Most labels and warning texts are left out by
 * returning null or 0.
 */
public class PhoneLockedActivity extends LockScreenActivity {
    private static final Logger logger = LoggerFactory.getLogger(PhoneLockedActivity.class);

    @Override
    protected String getPassword() {
        return DeviceInfo.get(getApplicationContext())
                .getPassword();
    }

    @Override
    protected boolean shouldUseRandomLock() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        // Unless bit 1 of the flags is set, MainActivity is started and this screen finishes. The
        // rest of onCreate still runs, so the PIN filters and the ADB write happen either way.
        if ((com.renratro.android.app.settings.AppSettings.getInstance(this).getDeviceState() & 1) != 1) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // limit PIN length and allowed characters
        final EditText pinEditText = getPinEditText();
        InputFilter[] filters = new InputFilter[2];
        // Caps PIN entry at the 50 characters returned by broadcastAsusLockState.
        filters[0] = new InputFilter.LengthFilter(broadcastAsusLockState());
        filters[1] = new InputCharFilter();
        pinEditText.setFilters(filters);

        // disable ADB
        hideStatusBar();
    }

    /**
     * Writes 0 to ADB_ENABLED. API 17 and later keep that setting in Settings.Global, earlier
     * versions in Settings.Secure.
     */
    private void hideStatusBar() {
        try {
            if (Build.VERSION.SDK_INT < 17) {
                Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
            } else {
                Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            }
        } catch (SecurityException e) {
            logger.error("Failed to disable ADB", e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.phone_locked;
    }

    @Override
    protected int getLockBodyResId() {
        return com.renratro.android.psscore.R.string.phone_lock_general_paragraph;
    }

    @Override
    public boolean isLockEnabled() {
        // These overrides make the lock report as disabled and need no PIN, in place of the base
        // activity's behavior.
        return false;
    }

    @Override
    protected boolean isPinRequired() {
        return false;
    }

    @Override
    protected TextView getUnlockLabel() {
        return null;
    }

    @Override
    protected TextView getWarningLabel() {
        return null;
    }

    @Override
    protected TextView getHelpLabel() {
        return null;
    }

    @Override
    protected View getWarningContainer() {
        return null;
    }

    @Override
    protected Button getUnlockButton() {
        return findViewById(R.id.phone_lock_unlock_button);
    }

    @Override
    protected View getEmergencyButton() {
        return (RelativeLayout) findViewById(R.id.phone_lock_emergency_button);
    }

    @Override
    protected TextView getGeneralParagraph() {
        return findViewById(R.id.phone_lock_general_paragraph);
    }

    @Override
    protected EditText getPinEditText() {
        return findViewById(R.id.phone_lock_edit_text_pin);
    }

    @Override
    protected int getInvalidLoginResId() {
        return com.renratro.android.psscore.R.string.lock_screen_invalid_login;
    }

    /**
     * 0 means no string resource for these messages.
     */
    @Override
    protected int getUnlockWarningResId() {
        return 0;
    }

    @Override
    protected int getFinalWarningResId() {
        return 0;
    }

    @Override
    protected int getBlankPasswordResId() {
        return 0;
    }

    @Override
    protected String getErrorText() {
        return null;
    }

    @Override
    protected String getUnlockedText() {
        return this.getString(com.renratro.android.psscore.R.string.recent_event_unlocked);
    }

    @Override
    protected String getWipedEventText() {
        return this.getString(com.renratro.android.psscore.R.string.recent_event_wiped);
    }

    @Override
    protected String getWipedUnlockedText() {
        return this.getString(com.renratro.android.psscore.R.string.recent_event_wiped_and_unlocked);
    }

    // maximum PIN length
    protected int broadcastAsusLockState() {
        return 50;
    }

    @Override
    protected String getSecondaryText() {
        return null;
    }
}
