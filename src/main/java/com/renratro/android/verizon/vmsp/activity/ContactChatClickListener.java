package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renratro.android.common.service.beans.HomeActivityBean;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The notification page's "chat with support" button: opens the home on its support tab (0) with a
 * chat session started, as the "launch-chat" link does.
 */
class ContactChatClickListener implements View.OnClickListener
{
    private final Activity activity;

    ContactChatClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(activity, ServiceLocator.getInstance().getImplementation(HomeActivityBean.class));
        intent.putExtra("launch_specific_tab", 0);
        intent.putExtra("startChatSession", true);
        activity.startActivity(intent);
    }
}
