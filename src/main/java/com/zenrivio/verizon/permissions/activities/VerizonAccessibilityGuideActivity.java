/*
 * Presents the accessibility guide as a VZWAccessibilityGuideDialog fragment inside a FrameLayout
 * with id 1. The dialog's OK click is handed to onAccessibilityGuideConfirmed from
 * AccessibilityGuideBaseActivity.
 */
package com.zenrivio.verizon.permissions.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.ap.activities.AccessibilityGuideBaseActivity;
import com.zenrivio.fragments.VZWAccessibilityGuideDialog;
import com.zenrivio.widget.FrameLayout;

public class VerizonAccessibilityGuideActivity extends AccessibilityGuideBaseActivity implements VZWAccessibilityGuideDialog.OkButtonListener {
    private static final String TAG = VerizonAccessibilityGuideActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(1);
        setContentView(layout);
        // After recreation the fragment manager restores the dialog, so only a fresh start adds
        // one.
        if (savedInstanceState != null) {
            return;
        }

        VZWAccessibilityGuideDialog fragment = new VZWAccessibilityGuideDialog();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(layout.getId(), fragment);
        transaction.show(fragment);
        transaction.commit();
    }

    /**
     * Invoked by the dialog through OkButtonListener when the user confirms.
     */
    @Override
    public void onOkClicked() {
        onAccessibilityGuideConfirmed();
    }
}
