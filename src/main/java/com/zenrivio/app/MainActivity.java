package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.entries.ActivityEntry;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * This class implements the main activity.
 */
public class MainActivity extends BaseFragmentActivity implements ActivityPlugin, TaskFragment.OnTaskFinishedListener {
    private static String TAG = "MainActivity";

    private TaskFragment mainTask = null;
    public static final boolean FEATURE_MENUBAR = true;
    private String pendingAction;
    private boolean launchHandled = false;
    private boolean resumed = false;

    /**
     * Start the activity & build all the UI controls and fragments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_screen);

        Intent intent = getIntent();

        // An "action" extra replaces the intent action, so getActionName below works on it.
        if (intent.getStringExtra("action") != null) {
            intent.setAction(intent.getStringExtra("action"));
        }

        pendingAction = getActionName(getIntent());

        checkLaunchAction(savedInstanceState);
    }
    
    private void checkLaunchAction(Bundle savedInstanceState){
        // On a fresh start with no action there is nothing to show, so the activity closes at
        // once. A restore with a saved state proceeds.
        if (savedInstanceState == null && TextUtils.isEmpty(pendingAction)) {
            finish();
            return;
        }

        reportMainScreen(getApplicationContext());

        launchHandled = false;

        if (pendingAction != null) {
            // "menu_buynow" only closes this screen. The screen report above has already been
            // sent.
            if (pendingAction.equalsIgnoreCase("menu_buynow")) {
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls see this intent rather than the launch one.
        setIntent(intent);
        int flags = intent.getFlags();
        // The fragment stack is cleared only when both CLEAR_TOP and flag 0x20000000 are set.
        // Either flag alone leaves it intact.
        if (((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) && ((flags & 0x20000000) != 0)) {
            clearFragmentStack();
        }

        pendingAction = getActionName(intent);
        handlePendingAction();

        ActivityStackLauncher activityStackLauncher = new ActivityStackLauncher(this);

        activityStackLauncher.launch(new ActivityEntry(this));

        notifyTaskChanged();

        launchHandled = false;
        Logger.debug(TAG, "onNewIntent");
    }

    /**
     * Runs the default action on a fresh start, then the pending action.
     * For details look at {@link BaseFragmentActivity#onPostCreate(android.os.Bundle) onPostCreate}.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The default action runs only on a fresh start, so a restore does not run it again. It
        // runs before super.onPostCreate, and the pending action runs after it.
        if (savedInstanceState == null) {
            if (shouldTakeDefaultAction()) {
                FragmentRef ref = getFragmentRef("default");
                if (ref != null && ref.getFragment() instanceof ActionFragment) {
                    ((ActionFragment) ref.getFragment()).takeAction();
                }
            }
        }
        super.onPostCreate(savedInstanceState);
        notifyTaskChanged();
        handlePendingAction();
    }

    /**
     * This method attaches the main task fragment.
     * For details look at {@link BaseFragmentActivity#onAttachFragment(FragmentRef) onAttachFragment}.
     */
    @Override
    public void onAttachFragment(FragmentRef ref) {
        super.onAttachFragment(ref);
        if ((ref.getId() == R.id.mainTask) &&
                (ref.getFragment() instanceof TaskFragment)) {
            // Kept so notifyTaskChanged can refresh the main task and so task-finished callbacks
            // reach this activity.
            mainTask = (TaskFragment) ref.getFragment();
            mainTask.setOnTaskFinishedListener(this);
        }
    }

    /**
     * Returns whether more than one entry is on the back stack.
     * For details look at {@link BaseFragmentActivity#hasBackStack() hasBackStack}.
     */
    @Override
    protected boolean hasBackStack() {
        FragmentManagerEx fmx = getFragmentManagerEx();
        // More than one entry is required, so a stack holding only its first entry counts as
        // empty.
        return fmx.getBackStackEntryCount() > 1;
    }

    /**
     * This method starts a new activity with result, with a request code.
     * For details look at {@link BaseFragmentActivity#startActivityForResult(Intent, int) startActivityForResult}.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        FragmentManagerEx fmx = getFragmentManagerEx();
        // When no fragment is on the back stack, this activity only relays the launch and closes
        // behind it. The same rule applies in both other start overrides.
        if (fmx.getBackStackEntryCount() < 1) {
            finish();
        }
    }

    /**
     * This method is used for starting an activity.
     * For details look at {@link BaseFragmentActivity#startActivity(Intent) startActivity}.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        FragmentManagerEx fmx = getFragmentManagerEx();
        if (fmx.getBackStackEntryCount() < 1) {
            finish();
        }
    }

    /**
     * This method is used for starting an activity from a fragment, with a request code.
     *
     * For details look at {@link BaseFragmentActivity#startActivityFromFragment(Fragment, Intent, int) startActivityFromFragment}.
     */
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        FragmentManagerEx fmx = getFragmentManagerEx();
        if (fmx.getBackStackEntryCount() < 1) {
            finish();
        }
    }

    /**
     * This method is used for handling back button pressed events.
     * For details look at {@link BaseFragmentActivity#onCustomBackPressed() onCustomBackPressed}.
     */
    @Override
    public boolean onCustomBackPressed() {
        View view = getLayerView(5);

        // While layer 5 holds a visible child view, Back hides that view and clears the layer
        // instead of popping fragments.
        if ((getLayerCount(5) > 0) && (view != null) && (view instanceof ViewGroup)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null) {
                if (!getSupportActionBar().isShowing()) {
                    getSupportActionBar().show();
                }
            }

            ViewGroup group = (ViewGroup) view;
            View v = group.getChildAt(0);
            if (v != null && v.isShown()) {
                v.setVisibility(View.GONE);
                removeLayerAllViews(5);
                return true;
            }
        }

        super.onCustomBackPressed();
        // If popping emptied the stack, the default fragment is shown again rather than leaving a
        // blank screen. This method always consumes Back.
        if (getFragmentManagerEx().getBackStackEntryCount() == 0) {
            if (!isFinishing()) {
                showDefaultFragment();
            }
        }

        return true;
    }

    /**
     * This method is used for finishing an activity.
     * For details look at {@link BaseFragmentActivity#finish() finish}.
     */
    @Override
    public void finish() {
        if (!isFinishing()) {
            if (resumed) {
                super.finish();
            }
            else {
                super.finish();
            }
        }
    }

    @Override
    public void onTaskFinished(FragmentRef ref) {
        Logger.debug(TAG, "Task is finished");
    }

    /**
     * Finishes the activity when the result for request code 9 arrives.
     *
     * For a full function definition look at
     * {@link BaseFragmentActivity#onCustomActivityResult(int, int, Intent) onCustomActivityResult}.
     */
    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onCustomActivityResult, requestCode = " + requestCode);
        }
        switch (requestCode) {
            case 9:
                // Calls the superclass directly, bypassing this class's finish override.
                super.finish();
                break;
        }
    }

    /**
     * This method extracts the action name from the intent action.
     * @param intent The intent where the action string is kept.
     */
    protected String getActionName(Intent intent) {
        String name = intent.getAction();
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        // Keeps the text after the last dot, e.g. "a.b.menu_help" gives "menu_help". An action
        // with no dot gives null.
        int pos = name.lastIndexOf('.');
        if (pos >= 0) {
            return name.substring(pos + 1);
        }

        return null;
    }

    /**
     * This method handles the pending actions.
     */
    protected void handlePendingAction() {
        if (pendingAction != null) {
            // Any name containing "menu" is treated as a menu item. Otherwise a fragment opens
            // only if a ref by that name exists. Unknown names are dropped.
            if (pendingAction.contains("menu")) {
                runMenuAction(pendingAction);
            } else if (getFragmentRef(pendingAction) != null) {
                openFragment(pendingAction);
            }
            // Cleared so each action runs at most once, even when onPostCreate and onNewIntent
            // both reach here.
            pendingAction = null;
        }
    }

    /**
     * This method is used for clearing the fragment backstack
     * by removing all fragments.
     */
    private void clearFragmentStack() {
        if (!isFinishing()) {
            try {
                FragmentManagerEx fmx = this.getFragmentManagerEx();
                if (fmx.getBackStackEntryCount() > 0) {
                    // The clearing flag is set before the pop. The default fragment is shown first
                    // so the screen is not left empty.
                    setClearingBackStack(true);
                    showDefaultFragment();
                    fmx.popBackStack(0, 1);
                }
            } catch (IllegalStateException e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Lets the main task fragment refresh itself.
     */
    private void notifyTaskChanged() {
        if (mainTask != null) {
            mainTask.refresh();
        }
    }

    /**
     * Runs an action after deriving it from the intent
     */
    private void runMenuAction(final String action) {
        if (mainFragment != null) {
            if (mainFragment.getChildFragmentManagerEx() != null) {
                String menuName = getMenuName(action);
                FragmentRef ref = mainFragment.getChildFragmentManagerEx().findFragmentById(R.id.paneMenus);
                // The menu item is looked up by name as a child of the group in R.id.paneMenus. If
                // any link is missing, nothing happens.
                if (menuName != null && ref != null
                        && ref.getFragment() instanceof GroupFragment) {
                    ref = ((GroupFragment) ref.getFragment()).getChildByName(menuName);
                    if (ref != null && ref.getFragment() instanceof MenuFragment) {
                        ((MenuFragment) ref.getFragment()).takeAction();
                    }
                }
            }
        }
    }

    /**
     * Identifies the menu item from intent action
     */
    private String getMenuName(String action) {
        // Text after the last underscore, e.g. "menu_help" gives "help". A name with no underscore
        // gives null, so no menu action runs.
        int pos = action.lastIndexOf('_');
        if (pos >= 0) {
            return action.substring(pos + 1);
        }
        return null;
    }

    /**
     * Reports the main screen
     *
     * @param context
     */
    private void reportMainScreen(Context context) {
        ReportFactory.reportScreen(context, "Application - Main Screen", "General", null, Boolean.TRUE, null);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug("REPORT", "reportScreenMain");
        }
    }

    /**
     * This method is used for indicating an Activity is being resumed.
     * For details, look at {@link BaseFragmentActivity#onResume() onResume}
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        FragmentManagerEx fmx = getFragmentManagerEx();
        // An empty stack on resume, for example after Back emptied it, brings back the default
        // fragment unless the activity is closing.
        if (fmx.getBackStackEntryCount() == 0) {
            if (!isFinishing()) {
                showDefaultFragment();
            }
        }
    }

    /**
     * This method is used for indicating an Activity is going to be paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Hidden on every pause so the keyboard does not stay open over the next screen.
        hideKeyboard(this);
    }

    /**
     * This method is used to hide all opened software keyboards.
     * @param activity
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            // Only runs when a view has focus, since the window token is taken from that view.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }


    @Override
    protected void onBackStackPopped(FragmentRef ref) {
        super.onBackStackPopped(ref);

        // After a pop, every fragment implementing OnPopBackStackListener is notified, not just
        // the one popped.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof PopBackStackListener) {
                ((PopBackStackListener) f).onPopBackStack();
            }
        }
    }
}
