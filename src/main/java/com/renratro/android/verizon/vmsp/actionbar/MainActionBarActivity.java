/*
 * Hosts the app's main screen as an action bar whose tabs are kept in step with a ViewPager of
 * fragments chosen for the device's subscription type. onCreate builds or reuses the shared tab
 * configuration, inflates the layout, wires the pager and tabs, and then runs one-time follow-up
 * work when setup has just finished. Lifecycle callbacks are passed on to a StartupManager, and
 * onResume sends at most one pending survey event before it selects a requested tab or runs the
 * initialization task. Back presses go to the support fragment first when the support tab is
 * showing.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyEventTypes;
import com.renratro.android.mts.fragments.SupportFragment;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.VerizonSoundAlarmActivity;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.ProvisioningUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.AppUpdateRequiredDialog;
import com.renratro.android.verizon.vmsp.dialog.TMPTermsConditionDialog;
import com.renratro.android.verizon.vmsp.manager.StartupManager;
import com.renratro.android.verizon.vmsp.service.DefinitionUpdateService;
import com.renratro.psscore.utils.ConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MainActionBarActivity extends AbstractActionBarActivity {
    /**
     * Package-private so the inner TabSetup can attach its page-change listener to it.
     */
    ViewPager pager;
    private StartupManager lifecycleHelper;
    private ActionBarTabs tabSetup;
    private VerizonAppPrefs prefs;
    /**
     * Created once per activity instance and reused by every onResume call that does not select a
     * specific tab.
     */
    private final Thread initThread = new ActionBarInitThread(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup lifecycle helper
        lifecycleHelper = new StartupManager(this);
        // The helper is created here and receives onStart, onStop and onDestroy below, so this
        // call must come before those callbacks.
        lifecycleHelper.onCreate(savedInstanceState);

        SubscriptionUtil.SubscriptionType subscriptionType = SubscriptionUtil.getSubscriptionType(getApplicationContext());
        tabSetup = ServiceLocator.getInstance().get(ActionBarTabs.class);
        prefs = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());
        Bundle extras = getIntent().getExtras();

        // configure tabs with correct subscription type
        if (null == tabSetup || !tabSetup.getSubscriptionType().equals(subscriptionType)) {
            tabSetup = new ActionBarTabs(getApplicationContext(), subscriptionType);
            ServiceLocator.getInstance().put(ActionBarTabs.class, tabSetup);
        }

        // The layout must be inflated before setupPager, which looks up the pager view, and
        // tabSetup must already be set because createPagerAdapter reads its fragment classes and
        // titles.
        setContentView(R.layout.main_action_bar);

        setupPager();

        boolean setupComplete = false;

        if (null != extras) {
            // A missing key reads as false, so only launches that explicitly pass setup_complete
            // run the block below.
            setupComplete = extras.getBoolean("setup_complete");
        }

        if (prefs.isUpdateRequired()) {
            // The update dialog is started for a result with request code 4.
            startActivityForResult(new Intent(getApplicationContext(), AppUpdateRequiredDialog.class),
                4);
        }

        // Check if pending TMP terms and start the dialog
        if (hasPendingTerms()) {
            startActivity(new Intent(getApplicationContext(), TMPTermsConditionDialog.class));
        }

        // setup has just been completed: update state and prefs
        if (setupComplete) {
            // State is cleared before it is rebuilt from prefs, then the app is provisioned and
            // any state sync that is still needed is applied.
            AppStateUtil.clearState(getApplicationContext());
            AppStateUtil.updateState(getApplicationContext(), prefs);
            ProvisioningUtil.provision(getApplicationContext());
            applyPrefs();

            // A null last-update value means definitions have never been updated, so the update
            // service is started.
            if (prefs.getLastDefinitionUpdate() == null) {
                DefinitionUpdateService.ensureRunning(getApplicationContext());
            }

            if (SubscriptionUtil.hasFullSubscription(getApplicationContext())) {
                AlarmCanceller.cancelAlarms(getApplicationContext(), false, false);
            }
        }
    }

    private void setupPager() {
        pager = findViewById(R.id.pager);
        FragmentPagerAdapter adapter = createPagerAdapter();
        pager.setAdapter(adapter);
        new TabSetup(getActionBar(), adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setEmbeddedTabs(getActionBar(), false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // De-provisioning happens only when setup never finished and a reset was requested;
        // clearing the flag afterwards keeps it from running again on the next destroy.
        if (!prefs.isSetupComplete() && prefs.hasPendingReset()) {
            // de-provision if setup is not complete and a reset is pending
            ProvisioningUtil.deprovision(getApplicationContext(), -269488145,
                    4, null);
            prefs.setPendingReset(false);
        }

        lifecycleHelper.onDestroy();
    }

    private void applyPrefs() {
        if (prefs.needsStateSync()) {
            AppStateUtil.syncState(getApplicationContext(), prefs);
        }
    }

    /**
     * Returns the first attached fragment that is a SupportFragment, or null if none is attached
     * yet.
     */
    public SupportFragment findMainFragment() {
        // fragment can only be found after fragments are loaded
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        
        for (Fragment fragment : fragments) {
            if (fragment instanceof SupportFragment) {
                return (SupportFragment) fragment;
            }
        }

        return null;
    }

    // use reflection to call setHasEmbeddedTabs
    public static void setEmbeddedTabs(Object actionBar, boolean embeddedTabs) {
        Object target = actionBar;
        // getDeclaredField only sees fields declared on the class itself, so for this support
        // class the lookup moves to its superclass, where mActionBar is looked up.
        Class<?> cls = actionBar.getClass();

        if ("android.support.v7.app.ActionBarImplJB".equals(cls.getName())) {
            cls = cls.getSuperclass();
        }

        try {
            // Get field mActionBar
            final Field actionBarField = cls.getDeclaredField("mActionBar");
            actionBarField.setAccessible(true);
            // When the field exists, the wrapped inner action bar becomes the target; otherwise
            // target and cls stay as the given object and the method is looked up on it directly.
            target = actionBarField.get(actionBar);
            cls = target.getClass();
        }
        catch (NoSuchFieldException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (IllegalArgumentException e) {
        }

        try {
            // Invoke method setHasEmbeddedTabs(embeddedTabs) on the inner action bar, or on the given one
            final Method setHasEmbeddedTabsMethod = cls.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            // Any failure to find or call the method is swallowed, so the call leaves the tabs
            // unchanged instead of throwing.
            setHasEmbeddedTabsMethod.invoke(target, embeddedTabs);
        }
        catch (IllegalAccessException e) {
        }
        catch (IllegalArgumentException e) {
        }
        catch (NoSuchMethodException e) {
        }
        catch (InvocationTargetException e) {
        }
    }

    protected FragmentPagerAdapter createPagerAdapter() {
        return new TabPagerAdapter(getSupportFragmentManager(), tabSetup.getFragmentClasses(), tabSetup.getTitles());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // set selected tab
        selectTab(getActionBar().getSelectedTab().getPosition());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tests only the 0x100 bit of the pending flags; for example, flags of 0x101 start the
        // alarm activity and 0x001 does not.
        if ((prefs.getPendingFlags() & 0x100) == 256) {
            startActivity(new Intent(this, VerizonSoundAlarmActivity.class));
        }

        // The else-if chain sends at most one survey event per resume, with lock success first,
        // then alarm success, then rating.
        if (prefs.isLockSuccessPending()) {
            ActionTracker.getInstance(this).track(this, "vms_lock_success");
            new SurveyEventSender(this, SurveyEventTypes.LOCK_SUCCESS, null,
                "vms_lock_success").send();
        }
        else if (prefs.isAlarmSuccessPending()) {
            ActionTracker.getInstance(this).track(this, "vms_alarm_success");
            new SurveyEventSender(this, SurveyEventTypes.ALARM_SUCCESS, null,
                "vms_alarm_success").send();
        }
        else if (prefs.isRatingPending()) {
            ActionTracker.getInstance(this).track(this, "vms_app_start");
            new SurveyEventSender(this, SurveyEventTypes.APP_RATING, null,
                "vms_app_start").send();
        }

        Bundle extras = getIntent().getExtras();

        if (null != extras) {
            // A missing key yields -1, which sends control to the initialization task.
            int selectedTab = extras.getInt("launch_specific_tab", -1);

            // validate requested tab
            if (selectedTab != -1 && selectedTab < getActionBar().getTabCount()) {
                // select requested tab
                getActionBar().setSelectedNavigationItem(selectedTab);
                selectTab(selectedTab);
            }
            else {
                // launch initialization task
                initThread.run();
            }
        }
        else {
            // launch initialization task
            initThread.run();
        }
    }

    private void selectTab(int position) {
        TabLaunchTask tabLaunchTask = new TabLaunchTask(this, position);
        // As with the init thread, run() rather than start() means the tab task executes
        // synchronously here.
        new Thread(tabLaunchTask).run();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        // On the support tab, let the support fragment handle back first
        if (SubscriptionUtil.isSupportTabEnabled(this) &&
                getActionBar().getSelectedTab().getPosition() == ConfigurationManager.getInstance().get("Android_SupportTabPosition", Integer.class,
                 Integer.valueOf(0)).intValue() && !tabSetup.isSupportTabsLocked()) {

            SupportFragment fragment = findMainFragment();

            if (null != fragment) {
                handled = fragment.canHandleBack();

                if (handled) {
                    fragment.handleBack();
                }
            }
        }

        if (!handled) {
            // The default behaviour runs only when no support fragment took the back press.
            super.onBackPressed();
        }
    }

    /**
     * Checks whether there are pending terms and conditions that need to be accepted.
     * 
     * @return Returns true if terms are pending.
     */
    private boolean hasPendingTerms() {
        boolean hasTerms = false;
        // Reads a fresh prefs instance instead of the field, so it returns the same result whether
        // or not the field has been set yet.
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(getApplicationContext());

        if (prefs.getTermsState() == 0 && prefs.isTermsRequired()) {
            hasTerms = true;
            // Moving the state from 0 to 1 means the terms dialog is started once, and later
            // launches skip it until the state is reset to 0.
            prefs.setTermsState(1);
        }

        return hasTerms;
    }

    class TabSetup {
        /**
         * Does nothing when the activity has no action bar, and the pager then runs without tabs.
         */
        TabSetup(ActionBar actionBar, FragmentPagerAdapter adapter) {
            if (null != actionBar) {
                // The home button is enabled only when a parent activity intent exists.
                actionBar.setHomeButtonEnabled(getParentActivityIntent() != null);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                // setup listener to change tabs when page is swiped
                pager.setOnPageChangeListener(new TabPageChangeListener(this, MainActionBarActivity.this, actionBar));

                // setup listener to change pager positions when tab is selected
                TabListener tabListener = new TabListener(this, MainActionBarActivity.this);

                // One tab is added per adapter page, titled from the adapter, and all tabs share
                // one listener, so tab indices match pager positions.
                for (int index = 0; index < adapter.getCount(); index++) {
                    actionBar.addTab(actionBar.newTab().setText(adapter.getPageTitle(index)).setTabListener(tabListener));
                }

                setEmbeddedTabs(actionBar, false);
            }
        }
    }
}
