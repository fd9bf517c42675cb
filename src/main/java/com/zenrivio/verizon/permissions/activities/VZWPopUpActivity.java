/*
 * Shows the pop-up screen by hosting one VZWPopUpFragment in a code-built FrameLayout with id 1,
 * adding the fragment only on a fresh start.
 */
package com.zenrivio.verizon.permissions.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.verizon.permissions.fragments.VZWPopUpFragment;
import com.zenrivio.widget.FrameLayout;

public class VZWPopUpActivity extends BaseActivity implements ActivityPlugin {
    private static final String TAG = VZWPopUpActivity.class.getSimpleName();

    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        container = new FrameLayout(this);
        container.setId(1);
        setContentView(container);

        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would stack a duplicate on top.
        if (savedInstanceState == null) {
            VZWPopUpFragment fragment = new VZWPopUpFragment();
            showFragment(fragment);
        }
    }

    /**
     * Adds to the container with no removal and no back-stack entry.
     */
    private void showFragment(Fragment fragment) {
        Logger.d(TAG, "Loading " + fragment.getClass().getSimpleName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(container.getId(), fragment);
        transaction.show(fragment);
        transaction.commit();
    }


}
