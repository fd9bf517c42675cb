package com.zenrivio.plugin;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;

/**
 * The app's base activity class: an AppCompat activity that hosts the app's fragments.
 */
public class PluginActivity extends AppCompatActivity implements FragmentHost {
    private final boolean mDynamicResource;

    public PluginActivity() {
        this(false);
    }

    /**
     * @param dynamicResource whether the activity asks for a plugin's resources (none is loaded in
     *            this build: the app's own resources serve).
     */
    public PluginActivity(boolean dynamicResource) {
        mDynamicResource = dynamicResource;
    }

    @Override
    public FragmentManagerEx getFragmentManagerEx() {
        return new FragmentManagerEx(getSupportFragmentManager());
    }

    @Override
    public void startActivityFromFragment(Object fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment((Fragment) fragment, intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onCustomActivityResult(requestCode, resultCode, data);
    }

    /** Every activity result, after the fragments have had theirs. */
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
