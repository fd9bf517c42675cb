package com.zenrivio.app;

/**
 * A screen that shows a list (its layout holds a ListView with the id android:id/list).
 */
public class BaseListActivity extends android.app.ListActivity {

    public BaseListActivity() {
    }

    /** features: the BaseActivity features the screen asks for; a list screen takes the defaults. */
    public BaseListActivity(int features) {
    }
}
