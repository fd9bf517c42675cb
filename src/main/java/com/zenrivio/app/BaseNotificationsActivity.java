/*
 * Sets the notifications layout and, on a first creation only, puts a NotificationsFragment into
 * its container.
 */
package com.zenrivio.app;

import android.os.Bundle;

import com.quavevex.suite.R;
import com.zenrivio.notificationtray.NotificationsFragment;

/**
 * The screen of the app's notification center: hosts its list, NotificationsFragment.
 */
public class BaseNotificationsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // A recreated activity gets its fragment back from saved state, so adding one here again
        // would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NotificationsFragment())
                    .commit();
        }
    }
}
