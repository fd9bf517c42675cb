/*
 * Puts an AppCompat activity's title on its support action bar after creation and again whenever
 * the title changes. It turns the Up button on except where a BaseActivity declines it.
 */
package com.zenrivio.actionbar;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.Plugin;

/**
 * Sets up an AppCompat activity's action bar: its title and, unless the activity says otherwise
 * (BaseActivity.showBackButton), the Up button (handled by BaseActivity as android.R.id.home).
 */
public class ActionBarActivityPlugin implements Plugin {

    /**
     * Returns null for an activity that is not an AppCompatActivity or has no support action bar,
     * so both hooks then do nothing.
     */
    protected ActionBar getActionBar(Activity activity) {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    @Override
    public void onPostCreate(Activity activity, Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            // Any activity that is not a BaseActivity gets the Up button.
            boolean back = !(activity instanceof BaseActivity) || ((BaseActivity) activity).showBackButton();
            actionBar.setDisplayHomeAsUpEnabled(back);
            actionBar.setTitle(activity.getTitle());
        }
    }

    @Override
    public void onTitleChanged(Activity activity, CharSequence title, int color) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
