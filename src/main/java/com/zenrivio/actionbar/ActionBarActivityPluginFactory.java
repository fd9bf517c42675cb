/*
 * Picks the action bar plugin for an activity. Activities that implement ActionBarListener, or are
 * not an AppCompatActivity, get none. ActionBarListener2 activities get the second plugin variant,
 * and every other activity gets the base plugin.
 */
package com.zenrivio.actionbar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivio.app.Plugin;
import com.zenrivio.app.PluginFactory;

/**
 * <em>PluginFactory</em> implementation for <em>ActionBarActivityPlugin</em>
 * @see ActionBarActivityPlugin
 */
public class ActionBarActivityPluginFactory implements PluginFactory {

    public ActionBarActivityPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public Plugin createPlugin(Activity activity) {
        Plugin plugin = null;

        // Returning null means this factory gives the activity no action bar plugin at all.
        if (activity instanceof ActionBarListener
                || !(activity instanceof AppCompatActivity)) {

            return null;
        }

        if(activity instanceof ActionBarListener2) {
            plugin = new ActionBarActivityPlugin2();
        } else {
            plugin = new ActionBarActivityPlugin();
        }
        return plugin;
    }

}
