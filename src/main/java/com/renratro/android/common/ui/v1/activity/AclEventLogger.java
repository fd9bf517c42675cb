package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.view.View;

import com.renratro.android.common.ui.v1.UiResources;

/**
 * The provisioning error's buttons: back to the welcome screen (result 1001), try again (result
 * 1002), or close the app (result 1003); each closes the error screen.
 */
final class AclEventLogger implements View.OnClickListener
{
    private final Activity activity;

    AclEventLogger(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == UiResources.id.button_welcome)
        {
            activity.setResult(1001);
        }
        else if (view.getId() == UiResources.id.button_try_again)
        {
            activity.setResult(1002);
        }
        else
        {
            activity.setResult(1003);
        }
        activity.finish();
    }
}
