/*
 * Builds a swipeable quick tour whose pages depend on the install type, build flags and licensed
 * features, then sends the user either to activation or to the dashboard. onCreate marks the tour
 * as shown, collects one layout id per page into pageLayouts, and hands that list to setupPager
 * and to a tab strip that share the ViewPager. In right-to-left locales the list is reversed, the
 * pager and tabs start on the last index and the strip is rotated, so the tour still begins at the
 * visual right. For flex, pre-installed users the go button is shown only on the logical last
 * page. finishWelcome chooses the next screen, and the back key in force-registration mode tears
 * the whole app down.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.StackScope;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.quicktour.adapters.QuickTourPagerAdapter;
import com.zenrivio.quicktour.adapters.QuickTourTabsAdapter;
import com.zenrivio.quicktour.extensions.FixedTabsView;
import com.zenrivio.quicktour.extensions.TabAdapter;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.verizon.view.FontLoader;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.Collections;

public class QuickTourActivity extends BaseActivity implements View.OnClickListener,
        ActionBarListener2, ActivityPlugin {
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Button goButton;
    private FixedTabsView tabsView;
    private TabAdapter tabsAdapter;
    /**
     * Holds the application context; it is assigned inside the ConfigManager call in onCreate
     * rather than on a line of its own.
     */
    Context context;
    RegistrationStorage registrationStorage;
    ConfigManager configManager;
    /**
     * Number of tour pages, fixed once in onCreate from the size of pageLayouts; the RTL start
     * index and the nav-button checks are derived from it.
     */
    private int pageCount = 0;
    private boolean isPreInstalled;
    private boolean isFlex;
    /**
     * Ordered layout resource ids, one per tour page; setupPager reverses this same list in place
     * for right-to-left locales.
     */
    private ArrayList<Integer> pageLayouts = new ArrayList<>();

    /**
     * Constructs an instance of the BaseActivity object.
     */
    public QuickTourActivity() {
        // The fixed-portrait flag keeps the tour in portrait orientation.
        super(FEATURE_DEFAULT | FEATURE_FIXED_PORTRAIT);
    }

    // Handler for the swipe events
    // Updates the selected tab icon
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Only flex, pre-installed users get the go button toggled per page; goButton stays null
        // until onCreate looks it up, so the null check skips selections reported before that.
        @Override
        public void onPageSelected(int position) {
            if (Logger.isLoggable("QuickTourActivity", 3)) {
                Logger.debug("QuickTourActivity", "Selected Page = " + position);
            }
            if (isFlex && isPreInstalled && goButton != null) {
                updateNavButton(position);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Nothing to do
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Nothing to do
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tour is recorded as shown as soon as the activity is created, before any page is
        // built, so leaving early still counts as shown.
        RegistrationStorage.getInstance(this).setQuickTourShown(true);
        isFlex = ConfigManager.getInstance(QuickTourActivity.this)
                .isFlexBuild();
        isPreInstalled = RegistrationStorage.getInstance(this).isPreInstalled();

        if (Logger.isLoggable("QuickTourActivity", 3)) {
            Logger.debug("QuickTourActivity", "IsFlex = " + isFlex
                    + " isPreInstalled = " + isPreInstalled);
        }

        // The license decides which of the feature-gated pages below are added.
        LicenseManager featureConfig = new LicenseManager(getApplicationContext());
        registrationStorage = RegistrationStorage.getInstance(this);
        configManager = ConfigManager.getInstance(context = getApplicationContext());

            // The general page is always first; later pages are appended in a fixed order.
            // Example: a flex, pre-installed user licensed for privacy and security only gets
            // general, more devices, privacy, security, so pageCount becomes 4.
            pageLayouts.add(R.layout.welcome_quicktour_general);
            // only more devices page if User is pre-installed & Flex
            if (isFlex && isPreInstalled) {
                pageLayouts.add(R.layout.welcome_quicktour_more_devices);
            }

            // Only show AA privacy page if we have AA
            if (featureConfig.isFeatureEnabled(getResources().getString(R.string.feature_aa)))
                pageLayouts.add(R.layout.welcome_quicktour_privacy);

            // only show PCS if we have PCS pacakge.
            FeatureUri pcsUri = new FeatureUri(QuickTourActivity.this,getString(R.string.feature_so));
            // The performance page depends on the feature being available, not on a license check.
            if (pcsUri.isAvailable()) {
                pageLayouts.add(R.layout.welcome_quicktour_performance);
            }

            // Only show missing device protection page if User has Lock, Track or
            // Wipe
            if ((featureConfig.isFeatureEnabled(getResources().getString(R.string.feature_lock))
                    || featureConfig.isFeatureEnabled(getResources().getString(R.string.feature_track))
                    || featureConfig.isFeatureEnabled(getResources().getString(R.string.feature_wipe)))) {
                // A single one of lock, track or wipe is enough to add the missing-device page.
                pageLayouts.add(R.layout.welcome_quicktour_missing_device);
            }

            if (featureConfig.isFeatureEnabled(getResources().getString(R.string.feature_sa))) {
                pageLayouts.add(R.layout.welcome_quicktour_safe_browsing);
            }

            if (featureConfig.isFeatureEnabled(getResources().getString(R.string.feature_vsm))) {
                pageLayouts.add(R.layout.welcome_quicktour_security);
            }

            pageCount = pageLayouts.size();

            setContentView(R.layout.quicktour_welcome_screen);

            // As arrows for RTL Supported Languages
            RelativeLayout relativeLayout = findViewById(R.id.RltveLayout);
            // Both arrows stay null when the arrow container is absent, and are then passed to the
            // tabs adapter as null.
            ImageView imagearrowlt = null;
            ImageView imagearrowrt = null;
            if (relativeLayout != null) {
                imagearrowrt = relativeLayout
                        .findViewById(R.id.RtArrowImg);
                imagearrowlt = relativeLayout
                        .findViewById(R.id.LtArrowImg);

                // Arrow clicks go to onClick, which moves the pager one page in either direction.
                imagearrowrt.setOnClickListener(this);
                imagearrowlt.setOnClickListener(this);
            }

            setupPager(pageCount, -1, Color.BLACK, pageLayouts);
            tabsView = findViewById(R.id.fixed_icon_tabs);
            tabsAdapter = new QuickTourTabsAdapter(this, pageCount, imagearrowlt, imagearrowrt);
            // In right-to-left locales the adapter and pager start on the last index, and the
            // 180-degree rotation mirrors the strip so its order matches the reversed pages.
            if (CommonPhoneUtils.isRtl(this)) {
                tabsView.setAdapter(tabsAdapter, pageCount - 1);
                tabsView.setViewPager(viewPager, pageCount - 1);
                tabsView.setRotation(180);
            } else {
                tabsView.setAdapter(tabsAdapter, 0);
                tabsView.setViewPager(viewPager, 0);
            }
            // The page-change listener is registered on the tab strip rather than directly on the
            // pager.
            tabsView.setOnPageChangeListener(pageChangeListener);
            goButton = findViewById(R.id.ButtonGoToMainMenu);
            goButton.setTypeface(FontLoader.getTypeface(this,
                    getString(R.string.vsm_bold_font)));
            boolean isRegistered = PreferenceReader.getBoolean(this,
                    "user_registered");
                if (goButton != null) {
                    /**
                     * SHOW ACTIVATE_NOW button in the Quick Tour page If
                     * QUICK_TOUR_ENTER_ACTIVATION is enabled
                     */
                    if (ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.QUICK_TOUR_ENTER_ACTIVATION) && isPreInstalled
                            && !isRegistered) {
                        // The activate-now label appears under the same three conditions (config
                        // flag, pre-installed, not registered) that make finishWelcome take the
                        // activation route.
                        goButton.setText(R.string.ws_oem_activation_activate_now);
                    }
                    goButton.setOnClickListener(this);
                }

                // Sets the button for the starting page, since the listener only reacts to later
                // selections; with a single page the button is visible from the start.
                if(isFlex && isPreInstalled) {
                    if (CommonPhoneUtils.isRtl(this)) {
                        updateNavButton(pageCount - 1);
                    } else {
                        updateNavButton(0);
                    }
                }
    }

    /**
     * Shows the go button only on the logical last page. Because the list is reversed in
     * right-to-left locales, that page is index 0 there; otherwise it is count minus 1. Example: 3
     * pages left-to-right gives visible at index 2, invisible at 0 and 1.
     */
    private void updateNavButton(int position) {
        if (CommonPhoneUtils.isRtl(this)) {
            if (position == 0)
                goButton.setVisibility(View.VISIBLE);
            else
                goButton.setVisibility(View.INVISIBLE);
        } else {
            if (position == pagerAdapter.getCount() - 1)
                goButton.setVisibility(View.VISIBLE);
            else
                goButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // For license type 0 the action bar home button gets a different image; other views at
        // that id are left unchanged.
        if (new LicenseManager(this).getLicenseType() == 0) {
            View v = findViewById(R.id.actionbar_home);
            if (v != null && v instanceof ImageButton) {
                ((ImageButton) v).setImageResource(R.drawable.bg_screen_grain);
            }
        }
    }

    /**
     * Any exception while setting up the pager is logged as a warning and swallowed, so onCreate
     * goes on to set up the tabs.
     */
    private void setupPager(final int pCnt, final int color1,
                            final int color2, final ArrayList<Integer> pageLayouts) {
        try {
            viewPager = findViewById(R.id.pager);
            pagerAdapter = new QuickTourPagerAdapter(this, pCnt, color1, color2 , pageLayouts );
            viewPager.setAdapter(pagerAdapter);

            if (CommonPhoneUtils.isRtl(this)) {
                // Reverses the field list; it is the same list object passed in as the pageLayouts
                // argument.
                Collections.reverse(this.pageLayouts);
                // pCnt is one past the last index; ViewPager clamps it to the last page, so with 4
                // pages it shows index 3.
                viewPager.setCurrentItem(pCnt);
            } else
                viewPager.setCurrentItem(0);
            // One pixel between pages, with one page kept alive on each side of the current one.
            viewPager.setPageMargin(1);
            viewPager.setOffscreenPageLimit(1);
        } catch (Exception e) {
            Logger.warn("QuickTourActivity", "", e);
        }

    }

    @Override
    public void onClick(final View v) {
        // The arrows step the current index by one; ViewPager clamps at the ends, so pressing past
        // the first or last page leaves it in place.
        final int currentPage = viewPager.getCurrentItem();
        if (v.getId() == R.id.ButtonGoToMainMenu) {
            finishWelcome();
        } else if (v.getId() == R.id.RtArrowImg) {
            viewPager.setCurrentItem(currentPage + 1, true);
        } else if (v.getId() == R.id.LtArrowImg) {
            viewPager.setCurrentItem(currentPage - 1, true);
        }
    }

    /**
     * Registered users with the drawer config enabled have CDC initialised first; then the user is
     * routed to activation or to the dashboard, and the tour finishes.
     */
    public void finishWelcome() {
        boolean isRegistered = PreferenceReader.getBoolean(this,
                "user_registered");

        if(isRegistered) {
            boolean isCdcDrawerEnabled = ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
            Logger.info("QuickTourActivity", "For CDCInitialize: Is the drawer enabled? " + isCdcDrawerEnabled);
            if (isCdcDrawerEnabled) {
                Logger.info("QuickTourActivity", "Calling CDCInitialize.");
                CSPUtility.invokeCDCInitialize(this);
            }
        }
        // Activation is chosen only for a pre-installed, unregistered user with the
        // enter-activation config on; the activation-started flag is stored before launching.
        if (ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.QUICK_TOUR_ENTER_ACTIVATION) && RegistrationStorage.getInstance(QuickTourActivity.this).isPreInstalled() && !isRegistered) {
            registrationStorage.setActivationStarted(true);
            // The activate-on-web intent is not started here; it travels as the "intent" extra of
            // the permission-guide screen, with reorder-to-front set on it.
            Intent intentActivateNow = new Intent(QuaveVexIntents.ACTIVATE_ON_WEB.toString());
            intentActivateNow.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Intent intent = IntentFactory.create(QuickTourActivity.this, "mcafee.intent.action.reg_permission_guide");
            // Single-top with clear-top reuses an existing guide instance and removes activities
            // above it; forward-result passes this activity's result target on to the guide.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("intent", intentActivateNow);
            startActivity(intent);
        } else {
            // Every other user goes to the dashboard, with clear-top removing activities above an
            // existing dashboard instance.
            startActivity(IntentFactory.create(
                    getApplicationContext(),
                    "mcafee.vzwmms.intent.action.dashboard").setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Finishes in both branches, so the tour is not left on the stack.
        QuickTourActivity.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // for force registration version, when back key is pressed,
            // this activity will exit and go back to launch point
            case KeyEvent.KEYCODE_BACK: {

                // Only a pre-installed, unregistered user on a force-registration build is stopped
                // here; any other back press, and every other key, falls through to the
                // superclass.
                boolean isRegistered = PreferenceReader.getBoolean(this,
                        "user_registered");
                boolean isForceRegistration = ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
                if (RegistrationStorage.getInstance(this).isPreInstalled() && !isRegistered
                        && isForceRegistration) {
                    Logger.debug("QuickTourActivity",
                            "Force registration version, not registered, close app.");
                    // Finishes first, then runs exitApp after 100 ms on the background handler;
                    // returning true consumes the key so the superclass never sees it.
                    finish();
                    BackgroundExecutor.getHandler().postDelayed(new Runnable(){

                        @Override
                        public void run() {

                            exitApp();

                        }

                    }, 100);
                    return true;
                }
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * exit oobe app.
     */
    private void exitApp() {
        // Clears every activity stack scope before killing this process, so nothing is restored
        // from the stack.
        new ActivityStackLauncher(this).clear(StackScope.ALL);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
