/*
 * Lets the user choose between new and returning user, records the choice in FlowSettings and as
 * an intent extra, and opens the PIN-choosing activity, resolved through ServiceLocator, for a
 * result. It closes itself on resume once the device is provisioned, and passes a 2000 result from
 * the child back to its own caller.
 */
package com.renratro.android.common.ui.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.common.ui.v1.flow.FlowSettings;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.util.locator.ServiceLocator;

public class WelcomeActivity extends BaseActivityWithApplicationHeader implements View.OnClickListener {
    private final UITracker uiTracker = UITrackerRepository.Instance.getTracker(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 2000 result closes this screen, and that result is forwarded unchanged to this
        // screen's caller.
        if (resultCode == 2000) {
            setResult(2000, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());
        updateHeader(false, false, false);

        Button returnUserButton = getReturnUserButton();
        Button newUserButton = getNewUserButton();

        returnUserButton.setOnClickListener(this);
        newUserButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // close this screen once the device is provisioned
        AppSettings appPrefs = AppSettings.getInstance(getApplicationContext());
        if (appPrefs.isProvisioned()) {
            finish();
        }
    }

    private Button getReturnUserButton() {
        return (Button) findViewById(UiResources.id.button_returnuser);
    }

    private Button getNewUserButton() {
        return (Button) findViewById(UiResources.id.button_newuser);
    }

    private int getLayoutId() {
        return UiResources.layout.layout_welcome;
    }

    /**
     * Returns the new-user button's id, which onClick uses to tell the two buttons apart.
     */
    public int getApplicationHeaderView() {
        return UiResources.id.button_newuser;
    }

    @Override
    public void onClick(View v) {
        uiTracker.onClick(v);

        Intent intent = new Intent(getApplicationContext(), getChoosePinActivityClass());

        boolean newUser = false;
        // Only the new-user button sets true, and the returning-user button leaves the value
        // false.
        if (v.getId() == getApplicationHeaderView()) {
            newUser = true;
        }

        FlowSettings flowSettings = FlowSettings.getInstance(getApplicationContext());
        flowSettings.setNewUser(newUser);
        intent.putExtra("newUser", newUser);
        // Unlike SplashActivity.addUserExtras, usesEmail is always true here whatever the choice.
        intent.putExtra("usesEmail", true);

        // The child is started for a result so that a 2000 reply reaches onActivityResult.
        startActivityForResult(intent, 1000);
    }

    /**
     * Overridable so a subclass can point to a different PIN-choosing screen.
     */
    protected Class<?> getChoosePinActivityClass() {
        return ServiceLocator.getInstance().get(ChoosePinActivity.class);
    }
}
