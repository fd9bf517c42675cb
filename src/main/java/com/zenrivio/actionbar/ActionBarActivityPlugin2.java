package com.zenrivio.actionbar;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * The action bar of an {@link ActionBarListener2} activity, which shows its own header: the bar
 * keeps its Up button and drops the title.
 */
public class ActionBarActivityPlugin2 extends ActionBarActivityPlugin {

    @Override
    public void onPostCreate(Activity activity, Bundle savedInstanceState) {
        super.onPostCreate(activity, savedInstanceState);
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }
}
