/*
 * Hosts a tutorial screen whose layout includes a group of tutorial entries. When started with a
 * TUTORIAL_CONTEXT extra, it finds the entry whose tag matches that extra and, on a fresh start,
 * clicks it open. onAttachFragment captures the group fragment, onPostCreate searches its
 * children, and dismissing the opened tutorial finishes the activity. The go-to-main-menu button
 * turns the tutorial off and opens the dashboard.
 */
package com.ixsarix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activation.fragments.TutorialFragment;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;

public class TutorialActivity extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener, ActionBarListener2 {

    private ActionMode actionMode;
    private GroupFragment groupFragment = null;
    private String tutorialContext = null;
    private TutorialFragment tutorialFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final Intent intent = getIntent();

        // Read before super.onCreate so that onAttachFragment, which checks this field, already
        // has the value for fragments attached during creation.
        this.tutorialContext = intent.getStringExtra("TUTORIAL_CONTEXT");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_screen);

        final View gotomainmenu = super.findViewById(R.id.ButtonGoToMainMenu);

        if (gotomainmenu != null) {
            gotomainmenu.setOnClickListener(this);
        }

    }

    @Override
    protected void onDestroy() {
        // Detaching the listener keeps the fragment from calling onDismiss on this destroyed
        // activity.
        if (this.tutorialFragment != null) {
            this.tutorialFragment.setDismissListener(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any open action mode is closed when the screen leaves the foreground. actionMode is
        // tracked by the two callbacks below.
        finishActionMode();
    }

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(final ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onAttachFragment(final FragmentRef fragmentRef) {
        super.onAttachFragment(fragmentRef);

        if (this.tutorialContext != null) {
            if (R.id.tutorial_entries == fragmentRef.getId() && fragmentRef.getFragment() instanceof GroupFragment) {
                this.groupFragment = (GroupFragment) fragmentRef.getFragment();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (this.tutorialContext != null && this.groupFragment != null) {
            // Pending fragment transactions are run first so the group's children exist before
            // they are counted.
            getFragmentManagerEx().executePendingTransactions();

            final int childCount = groupFragment.getChildCount();
            for (int loop = 0; loop < childCount; loop++) {
                final String entityId = this.groupFragment.getChildAt(loop).getTag();
                if (this.tutorialContext.equals(entityId)) {
                    this.tutorialFragment = (TutorialFragment) this.groupFragment.getChildAt(loop).getFragment();
                    this.tutorialFragment.setDismissListener(this);
                    // The entry is clicked only on a fresh start, so recreating the activity does
                    // not click it a second time.
                    if (savedInstanceState == null) {
                        this.tutorialFragment.click();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Clears the show-tutorial flag, then opens the dashboard action with CLEAR_TOP so the
        // activities above it are dropped, and finishes this screen.
        RegistrationStorage.getInstance(this).setShowTutorial(false);

        startActivity(IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard")
                      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();

    }

    /**
     * Closing the opened tutorial ends this activity as well.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        finish();
    }
}
