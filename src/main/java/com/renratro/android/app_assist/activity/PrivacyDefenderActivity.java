/*
 * Shows how many installed apps fall into each of eight privacy categories, plus a total, with a
 * progress line that stays visible while counts refresh. On create it builds the parallel category
 * tables, may start a server recheck service and registers a local broadcast receiver. On each
 * resume it first paints cached counts from AppSettings, then starts BackgroundAppsTask, whose
 * messages reach PrivacyDefenderHandler and make the activity recompute live counts from
 * AppAssistRepository and save them as the new cache. Progress is shown by resume or a
 * "showAppsProgressUpdate" broadcast and hidden by handler code 9 or "hideAppsProgressUpdate";
 * resource ids come through protected getters that subclasses may override.
 */
package com.renratro.android.app_assist.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.resources.AppStringIds;
import com.renratro.android.resources.ArrayIds;
import com.renratro.android.resources.ColorIds;
import com.renratro.android.resources.LayoutIds;
import com.renratro.android.resources.ViewIds;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app_assist.data.AppAssistRepository;
import com.renratro.android.app_assist.tasks.BackgroundAppsTask;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.service.beans.AppEventListener;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.psscore.utils.ConfigurationManager;

import java.lang.ref.WeakReference;
import java.util.Date;

public class PrivacyDefenderActivity extends BaseActivityWithApplicationHeader
{
    /**
     * The four category arrays are filled by initCategoryTables and are parallel: index i in each
     * refers to the same category, and that index is also the category code used by updateCategory
     * and by the handler messages.
     */
    protected String[] categoryNames;
    protected String[] categoryActionNames;
    protected int[] categoryDescriptionIds;
    protected int[] categoryLayoutIds;
    /**
     * When true, onResume starts a second BackgroundAppsTask in mode 20 after the regular one; it
     * is public and is only read in onResume here.
     */
    public boolean forceRefresh = false;
    private PrivacyDefenderHandler handler;
    private ProgressBar progressBar;
    private AppSettings preferences;
    /**
     * Holds only the most recently started task, so a forced refresh overwrites the reference to
     * the regular task started just before it.
     */
    private BackgroundAppsTask loadTask;
    private TextView progressText;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     */
    public PrivacyDefenderActivity.BaseAppAssistReceiver receiver;
    final UITracker tracker = UITrackerRepository.Instance.getTracker(this);

    /**
     * The handler, content view, preferences and progress views are all set up before
     * registerProgressReceiver, because a broadcast can call showProgress, which writes to
     * progressText and progressBar.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.handler = new PrivacyDefenderHandler(this);
        // The platform only accepts a window feature request before content is set, so this must
        // stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        // True is passed as the default for the help icon flag when the configuration value is not
        // supplied.
        updateHeader(true, true, ConfigurationManager.getInstance().get("Android_PrivacyDefenderActivity_ShouldShowHelpIcon", Boolean.class, true));
        this.preferences = AppSettings.getInstance(getApplicationContext());
        this.progressText = findViewById(getProgressTextId());
        this.progressBar = findViewById(getProgressBarId());
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, getCategoryArrayId(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(getSpinnerItemLayoutId());
        // Must run before onResume refreshes anything, since updateCategory indexes
        // categoryLayoutIds and categoryDescriptionIds built here.
        initCategories();
        Date now = new Date();
        // Ask the server for a recheck at most once every twelve hours
        if (Long.valueOf(now.getTime() - this.preferences.getLastServerRecheckTime()).longValue() >= 43200000L)
        {
            // The time is saved before the service is started, so another onCreate inside the
            // window will not start a second recheck even if this one does not complete.
            this.preferences.setLastServerRecheckTime(now.getTime());
            // The service class is resolved through ServiceLocator, and the intent action
            // "recheckServer" tells it what to do.
            Class serviceClass = ServiceLocator.getInstance().getImplementation(AppEventListener.class);
            startService(new Intent("recheckServer", null, getApplicationContext(), serviceClass));
        }
        registerProgressReceiver();
    }

    /**
     * Only result code 101 is acted on: the activity hands the same code to its own caller and
     * closes; any other result leaves this screen open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != 101)
            return;
        setResult(101);
        finish();
    }

    /**
     * Cached counts are drawn first so the screen is filled at once; the background task then
     * posts messages that replace them with live counts. If a server recheck is in progress, the
     * progress text is replaced by the recheck message.
     */
    public void onResume()
    {
        super.onResume();
        refreshAllCategories();
        startAppCountTask();
        if (this.forceRefresh)
            startForcedAppCountTask();
        if (AppCatalogPrefs.getInstance(getApplicationContext()).isServerRecheckInProgress())
        {
            showRecheckMessage();
            return;
        }
    }

    /**
     * Each index from 0 to 7 is painted exactly once from cache; the order only decides which row
     * is set first. The progress line shown here stays until handler code 9 or the hide broadcast
     * removes it.
     */
    private void refreshAllCategories()
    {
        showProgress(getString(AppStringIds.refresh_app_ratings_label));
        updateTotalAppCount(true);
        updateCategory(0, true);
        updateCategory(4, true);
        updateCategory(1, true);
        updateCategory(2, true);
        updateCategory(3, true);
        updateCategory(6, true);
        updateCategory(5, true);
        updateCategory(7, true);
    }

    /**
     * The null check covers the case where onCreate did not reach registerProgressReceiver.
     */
    protected void onDestroy()
    {
        if (this.receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    protected void onStop()
    {
        super.onStop();
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent within this app's process to the
     * receiver.
     */
    private void registerProgressReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("showAppsProgressUpdate");
        filter.addAction("hideAppsProgressUpdate");
        this.receiver = new BaseAppAssistReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
    }

    public void initCategories()
    {
        initCategoryTables();
    }

    private void startAppCountTask()
    {
        // Both task variants get this handler, which was created on the main thread, so their
        // results are handled on that thread and can touch views.
        this.loadTask = new BackgroundAppsTask(this, this.handler, 11);
        this.loadTask.execute(new Void[0]);
    }

    private void startForcedAppCountTask()
    {
        this.loadTask = new BackgroundAppsTask(this, this.handler, 20);
        this.loadTask.execute(new Void[0]);
    }

    /**
     * With useCached true it reads "appAssistTotalAppCount", getting 0 if nothing was stored yet;
     * otherwise it counts installed apps through AppFilterUtils and stores that count for the next
     * cached draw.
     */
    private void updateTotalAppCount(boolean useCached)
    {
        Context context = getApplicationContext();
        AppSettings settings = AppSettings.getInstance(this);
        int count;
        if (useCached)
            count = settings.getInt("appAssistTotalAppCount", 0);
        else
        {
            count = AppFilterUtils.getInstalledApps(context).size();
            settings.putInt("appAssistTotalAppCount", count);
        }
        TextView explanationView = findViewById(getExplanationViewId());
        Object[] formatArgs = new Object[1];
        formatArgs[0] = Integer.valueOf(count);
        String text = getString(getTotalAppsStringId(), formatArgs);
        SpannableStringBuilder styledText = new SpannableStringBuilder(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getHighlightColor());
        // The highlighted range is found by searching the formatted text for the count, a space
        // and the apps_text string; for a count of 12 it looks for "12 " followed by apps_text. If
        // the formatted sentence does not contain that exact substring, indexOf gives -1 and the
        // text is shown unstyled.
        String countLabel = new StringBuilder().append(Integer.toString(count)).append(" ").append(getString(AppStringIds.apps_text)).toString();
        int start = text.indexOf(countLabel);
        int end = start + countLabel.length();
        if (start != -1)
        {
            // The same range is coloured and made bold.
            styledText.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            styledText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        explanationView.setText(styledText);
    }

    private void refreshTotalAppCount()
    {
        updateTotalAppCount(false);
    }

    private void refreshCategory(int category)
    {
        updateCategory(category, false);
    }

    /**
     * The category must be 0 to 7, because categoryLayoutIds is indexed before the switch runs. In
     * cached mode it reads only AppSettings; in live mode it queries the repository and overwrites
     * the cache.
     */
    private void updateCategory(int category, boolean useCached)
    {
        Context context = getApplicationContext();
        // The repository is fetched only for live counts; in cached mode it stays null and only
        // the settings-reading branches run.
        AppAssistRepository repository = null;
        if (!useCached)
            repository = AppAssistRepository.getInstance(context);
        RelativeLayout categoryLayout = findViewById(this.categoryLayoutIds[category]);
        TextView descriptionView = categoryLayout.findViewById(getCategoryDescriptionViewId());
        descriptionView.setText(this.categoryDescriptionIds[category]);
        TextView countView = categoryLayout.findViewById(getCategoryCountViewId());
        int count = 0;
        AppSettings settings = AppSettings.getInstance(this);
        switch (category)
        {
            // Every case follows the same pattern: cached mode reads the category's key from
            // AppSettings with 0 as default, live mode asks the repository and writes the result
            // under that same key so the next resume shows it.
            case 0:
            {
                if (useCached)
                    count = settings.getInt("communicationAppsCount", 0);
                else
                {
                    count = repository.getCommunicationAppsCount(context);
                    settings.putInt("communicationAppsCount", count);
                }
            }
            break;
            case 1:
            {
                if (useCached)
                    count = settings.getInt("locationAppsCount", 0);
                else
                {
                    count = repository.getLocationAppsCount(context);
                    settings.putInt("locationAppsCount", count);
                }
            }
            break;
            case 2:
            {
                if (useCached)
                    count = settings.getInt("identityAppsCount", 0);
                else
                {
                    count = repository.getIdentityAppsCount(context);
                    settings.putInt("identityAppsCount", count);
                }
            }
            break;
            case 3:
            {
                if (useCached)
                    count = settings.getInt("resourceAppsCount", 0);
                else
                {
                    count = repository.getResourceAppsCount(context);
                    settings.putInt("resourceAppsCount", count);
                }
            }
            break;
            case 4:
            {
                if (useCached)
                    count = settings.getInt("gamesAppsCount", 0);
                else
                {
                    count = repository.getGamesAppsCount(context);
                    settings.putInt("gamesAppsCount", count);
                }
            }
            break;
            case 5:
            {
                if (useCached)
                    count = settings.getInt("networkingAppsCount", 0);
                else
                {
                    count = repository.getNetworkingAppsCount(context);
                    settings.putInt("networkingAppsCount", count);
                }
            }
            break;
            case 6:
            {
                if (useCached)
                    count = settings.getInt("navigationAppsCount", 0);
                else
                {
                    count = repository.getNavigationAppsCount(context);
                    settings.putInt("navigationAppsCount", count);
                }
            }
            break;
            case 7:
            {
                if (useCached)
                    count = settings.getInt("otherAppsCount", 0);
                else
                {
                    count = repository.getOtherAppsCount(context);
                    settings.putInt("otherAppsCount", count);
                }
            }
            break;
            default:
                break;
        }
        // Appending an empty string turns the int into its decimal text; setText with a bare int
        // would be taken as a resource id.
        countView.setText(count + "");
        // Each call installs a new listener that replaces the previous one and carries the mode
        // and count just shown.
        categoryLayout.setOnClickListener(new CategoryClickListener(this, useCached, count, category));
    }

    private void showRecheckMessage()
    {
        showProgress(getString(getRecheckNullAppsStringId()));
    }

    /**
     * Used for both the refresh label and the recheck message; whichever call comes last wins,
     * since both write the same views.
     */
    protected void showProgress(String message)
    {
        this.progressText.setText(message);
        this.progressText.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress()
    {
        this.progressText.setText(null);
        // The text is cleared too.
        this.progressText.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
    }

    protected int getProgressTextId()
    {
        return ViewIds.progress_update_bar;
    }

    protected int getProgressBarId()
    {
        return ViewIds.progressBar1;
    }

    protected int getCategoryArrayId()
    {
        return ArrayIds.privacy_category;
    }

    protected int getLayoutId()
    {
        return LayoutIds.privacy_overview;
    }

    /**
     * Array order defines the category index: 0 communication, 1 location, 2 identity, 3 resource,
     * 4 games, 5 networking, 6 navigation, 7 other, which must match the cases and settings keys
     * in updateCategory.
     */
    protected void initCategoryTables()
    {
        this.categoryDescriptionIds = new int[] {AppStringIds.communication_description, AppStringIds.location_description,
                AppStringIds.identity_information_description, AppStringIds.resource_usage_description,
                AppStringIds.Games_category_description, AppStringIds.Networking_category_description,
                AppStringIds.navigation_category_description, AppStringIds.other_category_description};
        this.categoryLayoutIds = new int[] {ViewIds.communication_layout, ViewIds.location_layout,
                ViewIds.identity_layout, ViewIds.resource_layout, ViewIds.games_layout,
                ViewIds.networking_layout, ViewIds.navigation_layout, ViewIds.other_layout};
        this.categoryNames = new String[] {"Communication", "Location", "IdentityInfo", "Resource", "Games",
                "Networking", "Navigation", "Other"};
        this.categoryActionNames = new String[] {"action_display_communication", "action_display_location",
                "action_display_identity", "action_display_resource", "action_display_games",
                "action_display_networking", "action_display_navigation", "action_display_other"};
    }

    protected int getRecheckNullAppsStringId()
    {
        return AppStringIds.server_recheck_null_apps;
    }

    protected int getCategoryDescriptionViewId()
    {
        return ViewIds.category_description;
    }

    protected int getCategoryCountViewId()
    {
        return ViewIds.category_count;
    }

    protected int getExplanationViewId()
    {
        return ViewIds.app_advisor_explanation;
    }

    protected boolean isPrivacyEnabled()
    {
        return new FeatureChecker(getApplicationContext()).isFeatureEnabled("privacy");
    }

    protected Class<?> getAppsListActivityClass()
    {
        return ServiceLocator.getInstance().getImplementation(PrivacyAppsListActivity.class);
    }

    protected int getTotalAppsStringId()
    {
        return AppStringIds.total_apps;
    }

    /**
     * Resolves the colour from the application resources each time it is called.
     */
    protected int getHighlightColor()
    {
        return getApplicationContext().getResources().getColor(ColorIds.renratro_blue);
    }

    protected int getSpinnerItemLayoutId()
    {
        return LayoutIds.custom_spinner_list;
    }

    /**
     * An inner, non-static class, so it can call the activity's methods through
     * PrivacyDefenderActivity.this and holds a reference to the activity while registered.
     */
    public class BaseAppAssistReceiver extends BroadcastReceiver
    {
        public BaseAppAssistReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The two checks are independent; an intent with any other action changes nothing.
            if (action.equals("showAppsProgressUpdate"))
            {
              PrivacyDefenderActivity.this.showRecheckMessage();
            }

            if (action.equals("hideAppsProgressUpdate"))
            {
              PrivacyDefenderActivity.this.hideProgress();
            }

            return;
        }
     
    }

    /**
     * Receives results of the background app counting: codes 0-7 refresh a category,
     * 8 refreshes the total count and 9 hides the progress indicator.
     */
    public static class PrivacyDefenderHandler extends Handler
    {
        /**
         * A weak reference, so messages still queued from the background task do not keep a
         * finished activity from being garbage collected.
         */
        private final WeakReference<PrivacyDefenderActivity> activityRef;

        public PrivacyDefenderHandler(PrivacyDefenderActivity activity)
        {
            this.activityRef = new WeakReference(activity);
        }

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    // The message code is itself the category index, so refreshCategory recomputes
                    // exactly that row from live data.
                    this.activityRef.get().refreshCategory(msg.what);
                }
                break;
                case 8:
                {
                    this.activityRef.get().refreshTotalAppCount();
                }
                break;
                // Codes other than 0 to 9 fall through the switch and are ignored.
                case 9:
                {
                    this.activityRef.get().hideProgress();
                }
            }
        }
    }
}
