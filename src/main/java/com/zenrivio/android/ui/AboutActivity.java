/*
 * Shows an about screen from a layout with no search bar; on back it finishes the activity and
 * then runs a static callback when one has been set.
 */
package com.zenrivio.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.sa.resources.R;

public class AboutActivity  extends Activity {
    /**
     * Static, so every instance of this activity shares it; it may be null, which is why each use
     * checks it first.
     */
    private static Runnable backPressCallback;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sa_salive_about_nosearchbar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        if (backPressCallback != null) {
            backPressCallback.run();
        }

        if (backPressCallback != null) {
            backPressCallback.run();
        }
    }
}
