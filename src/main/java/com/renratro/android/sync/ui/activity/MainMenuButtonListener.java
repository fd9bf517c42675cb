package com.renratro.android.sync.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renratro.android.common.activity.interfaces.IMainMenuActivity;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The progress screen's Main menu button: back to the program's main menu.
 */
final class MainMenuButtonListener implements View.OnClickListener {
    private final Activity activity;

    MainMenuButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Class<?> mainActivityClass = ServiceLocator.getInstance().lookup(IMainMenuActivity.class);
        Intent mainIntent = new Intent(activity, mainActivityClass);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(mainIntent);
        activity.finish();
    }
}
