/*
 * Hosts settings screens as fragments and opens the sub-screen named by the last dot-separated
 * segment of the intent action. That name comes from onCreate, on first creation only, or from
 * onNewIntent. It is held in pendingSubScreen and applied in onStart if a matching sub fragment
 * exists. subSwitchCount counts sub-fragment switches, survives recreation through saved state,
 * and with the back stack depth decides canNavigateBack.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.FragmentPermissions;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.framework.resources.R;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.List;

/**
 * Activity class responsible for managing settings screens.
 */
public class SettingsActivity extends BaseFragmentActivity implements ActivityPlugin {
    /**
     * Sub-screen name waiting for the next onStart; onStart clears it after use.
     */
    private String pendingSubScreen;
    /**
     * Last requested sub-screen, kept even when no matching fragment was found; used by
     * dismissPendingFragment.
     */
    private String lastSubScreen;
    /**
     * Counted switches; only FragmentPermissions fragments not named "DONT_COUNT_LEVEL_PREF"
     * increase it.
     */
    private int subSwitchCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        View pageTitle = findViewById(R.id.pageTitle);
        if (pageTitle != null && pageTitle instanceof TextView) {
            ((TextView) pageTitle).setText(R.string.menu_settings);
        }

        // Read only on first creation; after a recreate no sub-screen is queued from the launch
        // intent.
        if (savedInstanceState == null) {
            pendingSubScreen = getSubScreenName(getIntent());
        }

        reportScreenView();

        setTitle(getString(R.string.menu_settings));
    }

    private void reportScreenView() {
        ReportFactory.reportScreen(this, "Settings - Main Screen", "General", null, Boolean.TRUE, null);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        pendingSubScreen = getSubScreenName(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (pendingSubScreen != null) {
            if (findSubFragment(pendingSubScreen) != null) {
                // The count starts at -1 so that, if this switch is counted, onSubFragmentSwitched
                // brings it to 0. A single pane then cannot navigate back from the screen it
                // opened on. If the fragment is not counted, the value stays at -1.
                subSwitchCount = -1;// don't count this switch
                switchToSubFragment(pendingSubScreen);
            }

            // Remembered even when no fragment matched, so dismissPendingFragment can still check
            // it later.
            lastSubScreen = pendingSubScreen;
            pendingSubScreen = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // In dual pane with no sub fragment, the empty sub pane frame is hidden.
        if (isDualPane() && !hasSubFragment()) {
            View subPaneFrame = findViewById(R.id.subPane);
            if (subPaneFrame != null) {
                subPaneFrame.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mfe:settings:switch_sub", subSwitchCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to the current value when the key is absent.
        subSwitchCount = savedInstanceState.getInt("mfe:settings:switch_sub", subSwitchCount);
    }

    @Override
    protected void onSubFragmentSwitched(final FragmentRef sub) {
        super.onSubFragmentSwitched(sub);

        if (sub != null) {
            final FragmentEx fragment = (FragmentEx) sub.getFragment();
            if (fragment instanceof FragmentPermissions) {
                final FragmentPermissions settingsFragment = (FragmentPermissions) fragment;
                if (!"DONT_COUNT_LEVEL_PREF".equals(settingsFragment.getName())) {
                    subSwitchCount++;
                }
            }
        }
    }

    @Override
    protected boolean canNavigateBack() {
        // Single pane: back is allowed after at least one counted switch. Either layout: back is
        // allowed while the back stack holds more than one entry.
        return (!isDualPane() && subSwitchCount > 0) || getFragmentManagerEx().getBackStackEntryCount() > 1;
    }

    /**
     * For the action "a.b.PRIVACY" this returns "PRIVACY"; an action with no dot gives null, so
     * nothing is queued.
     */
    protected String getSubScreenName(final Intent intent) {
        String action = intent.getAction();
        int lastDotPos = action.lastIndexOf('.');

        return (lastDotPos >= 0) ? action.substring(lastDotPos + 1) : null;
    }

    /**
     * Called to dismiss pending fragment.
     */
    public void dismissPendingFragment() {
        // Only in dual pane: clears the sub pane when the last sub-screen has no fragment or its
        // fragment is hidden.
        if (lastSubScreen != null && isDualPane()) {
            FragmentRef fragment = findSubFragment(lastSubScreen);
            if (fragment == null || ((FragmentEx) fragment.getFragment()).isHidden()) {
                clearSubFragment();
                lastSubScreen = null;
            }
        }
    }

    /**
     * After the default handling, each PopBackStackListener fragment is notified. The title is
     * reset when exactly one fragment remains, and the framework fragment manager's back stack is
     * popped as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            if (f instanceof PopBackStackListener) {
                PopBackStackListener p = (PopBackStackListener) f;

                p.onPopBackStack();
            }
        }

        if (fragments.size() == 1) {
            setTitle(R.string.menu_settings);
        }

        getFragmentManager().popBackStack();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

}
