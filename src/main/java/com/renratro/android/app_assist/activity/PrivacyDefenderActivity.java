package com.renratro.android.app_assist.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

/**
 * Shows eight privacy categories, each with an app count, plus a total. Counts first come from
 * values cached in AppSettings. They are recomputed when the background task reports through the
 * handler, and each new value is cached again.
 */
public class PrivacyDefenderActivity extends BaseActivityWithApplicationHeader
{
    /**
     * These four arrays are parallel and indexed by category 0-7. initCategoryTables fills them.
     * The same index picks the preferences key in updateCategory and the message code in
     * PrivacyDefenderHandler.
     */
    protected String[] categoryNames;
    protected String[] categoryActionNames;
    protected int[] categoryDescriptionIds;
    protected int[] categoryLayoutIds;
    public boolean forceRefresh = false;
    private PrivacyDefenderHandler handler;
    private ProgressBar progressBar;
    private AppSettings preferences;
    private BackgroundAppsTask loadTask;
    private TextView progressText;
    public PrivacyDefenderActivity.BaseAppAssistReceiver receiver;
    final UITracker tracker = UITrackerRepository.Instance.getTracker(this);

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The handler is created first because the count tasks started in onResume post their
        // results to it.
        this.handler = new PrivacyDefenderHandler(this);
        // This is Window.FEATURE_NO_TITLE. The platform only accepts a window feature request
        // before content is set, so this must stay above setContentView.
        requestWindowFeature(1);
        setContentView(getLayoutId());
        updateHeader(true, true, ConfigurationManager.getInstance().get("Android_PrivacyDefenderActivity_ShouldShowHelpIcon", Boolean.class, true));
        this.preferences = AppSettings.getInstance(getApplicationContext());
        this.progressText = ((TextView)findViewById(getProgressTextId()));
        this.progressBar = ((ProgressBar)findViewById(getProgressBarId()));
        ArrayAdapter localArrayAdapter = ArrayAdapter.createFromResource(this, getCategoryArrayId(), 17367048);
        localArrayAdapter.setDropDownViewResource(getSpinnerItemLayoutId());
        // This must run before onResume, since updateCategory reads categoryLayoutIds and
        // categoryDescriptionIds.
        initCategories();
        Date localDate1 = new Date();
        Date localDate2 = localDate1;
        // Ask the server for a recheck at most once every twelve hours
        if (Long.valueOf(localDate2.getTime() - this.preferences.getLastServerRecheckTime()).longValue() >= 43200000L)
        {
            // The time is saved before the service starts, so the next recheck waits twelve hours
            // even if this one never completes. If the clock moves back, the difference is
            // negative and no recheck happens until the clock passes the stored time plus twelve
            // hours.
            this.preferences.setLastServerRecheckTime(localDate1.getTime());
            Class localServiceClass = ServiceLocator.getInstance().getImplementation(AppEventListener.class);
            Intent localIntent = new Intent("recheckServer", null, getApplicationContext(), localServiceClass);
            startService(localIntent);
        }
        registerProgressReceiver();
    }

    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
        // Only result code 101 is passed on: this activity returns it to its own caller and
        // closes. Any other result leaves it open.
        if (paramInt2 != 101)
            return;
        setResult(101);
        finish();
    }

    public void onResume()
    {
        super.onResume();
        // Cached counts are shown at once, and the task then delivers fresh ones.
        refreshAllCategories();
        startAppCountTask();
        // A forced task runs alongside the normal one, and loadTask keeps only the later task.
        if (this.forceRefresh)
            startForcedAppCountTask();
        // While a server recheck runs, its message replaces the refresh label set above.
        if (AppCatalogPrefs.getInstance(getApplicationContext()).isServerRecheckInProgress())
        {
            showRecheckMessage();
            return;
        }
    }

    private void refreshAllCategories()
    {
        showProgress(getString(AppStringIds.refresh_app_ratings_label));
        updateTotalAppCount(true);
        // Each category 0-7 is filled once. Indices must stay within that range, whatever the
        // order.
        updateCategory(0, true);
        updateCategory(4, true);
        updateCategory(1, true);
        updateCategory(2, true);
        updateCategory(3, true);
        updateCategory(6, true);
        updateCategory(5, true);
        updateCategory(7, true);
    }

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

    private void registerProgressReceiver()
    {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("showAppsProgressUpdate");
        localIntentFilter.addAction("hideAppsProgressUpdate");
        this.receiver = new BaseAppAssistReceiver();
        LocalBroadcastManager localLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        BroadcastReceiver localBroadcastReceiver = this.receiver;
        localLocalBroadcastManager.registerReceiver(localBroadcastReceiver, localIntentFilter);
    }

    public void initCategories()
    {
        initCategoryTables();
    }

    private void startAppCountTask()
    {
        BackgroundAppsTask localBackgroundAppsTask = new BackgroundAppsTask(this, this.handler, 11);
        this.loadTask = localBackgroundAppsTask;
        BackgroundAppsTask localBackgroundAppsTask1 = this.loadTask;
        Void[] arrayOfVoid = new Void[0];
        localBackgroundAppsTask1.execute(arrayOfVoid);
    }

    private void startForcedAppCountTask()
    {
        BackgroundAppsTask localBackgroundAppsTask = new BackgroundAppsTask(this, this.handler, 20);
        this.loadTask = localBackgroundAppsTask;
        BackgroundAppsTask localBackgroundAppsTask1 = this.loadTask;
        Void[] arrayOfVoid = new Void[0];
        localBackgroundAppsTask1.execute(arrayOfVoid);
    }

    /**
     * With true, this shows the cached total, or 0 if none was stored yet. With false, it counts
     * the installed apps and caches the result.
     */
    private void updateTotalAppCount(boolean paramBoolean)
    {
        Context localContext = getApplicationContext();
        AppSettings localAppSettings = AppSettings.getInstance(this);
        int i;
        if (paramBoolean)
            i = localAppSettings.getInt("appAssistTotalAppCount", 0);
        else
        {
            i = AppFilterUtils.getInstalledApps(localContext).size();
            localAppSettings.putInt("appAssistTotalAppCount", i);
        }
        TextView localTextView = (TextView)findViewById(getExplanationViewId());
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = Integer.valueOf(i);
        String str1 = getString(getTotalAppsStringId(), arrayOfObject);
        SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(str1);
        int j = getHighlightColor();
        ForegroundColorSpan localForegroundColorSpan = new ForegroundColorSpan(j);
        StringBuilder localStringBuilder = new StringBuilder().append(Integer.toString(i)).append(" ");
        String str2 = getString(AppStringIds.apps_text);
        String str3 = localStringBuilder.append(str2).toString();
        // This looks for the first "<count> <apps_text>" in the formatted text. For example, with
        // 42 and "apps" the span covers "42 apps". If a translation separates the two, indexOf
        // returns -1 and the text is shown unstyled.
        int k = str1.indexOf(str3);
        int m = k;
        int n = m + str3.length();
        if (k != -1)
        {
            // 18 is Spanned.SPAN_INCLUSIVE_INCLUSIVE, and StyleSpan(1) makes the same range bold.
            localSpannableStringBuilder.setSpan(localForegroundColorSpan, k, n, 18);
            StyleSpan localStyleSpan = new StyleSpan(1);
            localSpannableStringBuilder.setSpan(localStyleSpan, k, n, 18);
        }
        localTextView.setText(localSpannableStringBuilder);
    }

    private void refreshTotalAppCount()
    {
        updateTotalAppCount(false);
    }

    private void refreshCategory(int paramInt)
    {
        updateCategory(paramInt, false);
    }

    /**
     * With true, this reads the stored count, or 0 when absent. With false, it asks
     * AppAssistRepository and stores the result under the same key. An index outside 0-7 fails on
     * the array lookup before the switch is reached.
     */
    private void updateCategory(int paramInt, boolean paramBoolean)
    {
        Context localContext = getApplicationContext();
        AppAssistRepository localAppAssistRepository = null;
        // On the cached path the repository stays null; only the else branches below use it.
        if (!paramBoolean)
            localAppAssistRepository = AppAssistRepository.getInstance(localContext);
        RelativeLayout localRelativeLayout = (RelativeLayout)findViewById(this.categoryLayoutIds[paramInt]);
        TextView localTextView1 = (TextView)localRelativeLayout.findViewById(getCategoryDescriptionViewId());
        int i = this.categoryDescriptionIds[paramInt];
        localTextView1.setText(i);
        TextView localTextView2 = (TextView)localRelativeLayout.findViewById(getCategoryCountViewId());
        int j = 0;
        AppSettings localAppSettings = AppSettings.getInstance(this);
        switch (paramInt)
        {
            case 0:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("communicationAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getCommunicationAppsCount(localContext);
                    localAppSettings.putInt("communicationAppsCount", j);
                }
            }
            break;
            case 1:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("locationAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getLocationAppsCount(localContext);
                    localAppSettings.putInt("locationAppsCount", j);
                }
            }
            break;
            case 2:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("identityAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getIdentityAppsCount(localContext);
                    localAppSettings.putInt("identityAppsCount", j);
                }
            }
            break;
            case 3:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("resourceAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getResourceAppsCount(localContext);
                    localAppSettings.putInt("resourceAppsCount", j);
                }
            }
            break;
            case 4:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("gamesAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getGamesAppsCount(localContext);
                    localAppSettings.putInt("gamesAppsCount", j);
                }
            }
            break;
            case 5:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("networkingAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getNetworkingAppsCount(localContext);
                    localAppSettings.putInt("networkingAppsCount", j);
                }
            }
            break;
            case 6:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("navigationAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getNavigationAppsCount(localContext);
                    localAppSettings.putInt("navigationAppsCount", j);
                }
            }
            break;
            case 7:
            {
                if (paramBoolean)
                    j = localAppSettings.getInt("otherAppsCount", 0);
                else
                {
                    j = localAppAssistRepository.getOtherAppsCount(localContext);
                    localAppSettings.putInt("otherAppsCount", j);
                }
            }
            break;
            default:
                break;
        }
        localTextView2.setText(j + "");
        // The listener is replaced on every update, so it always carries the latest count and
        // whether that count came from the cache.
        localRelativeLayout.setOnClickListener(new CategoryClickListener(this, paramBoolean, j, paramInt));
    }

    private void showRecheckMessage()
    {
        String str = getString(getRecheckNullAppsStringId());
        showProgress(str);
    }

    protected void showProgress(String paramString)
    {
        this.progressText.setText(paramString);
        // 0 is View.VISIBLE.
        this.progressText.setVisibility(0);
        this.progressBar.setVisibility(0);
    }

    protected void hideProgress()
    {
        this.progressText.setText(null);
        // 8 is View.GONE, and the text is cleared too.
        this.progressText.setVisibility(8);
        this.progressBar.setVisibility(8);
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
     * The order here defines the category indices: 0 communication, 1 location, 2 identity, 3
     * resource, 4 games, 5 networking, 6 navigation, 7 other. If one array is reordered without
     * the others, the switch in updateCategory and the handler codes, labels, layouts and counts
     * no longer match. An override must keep eight entries in this order.
     */
    protected void initCategoryTables()
    {
        int i =AppStringIds.communication_description;
        int j=AppStringIds.location_description;
        int k=AppStringIds.identity_information_description;
        int m=AppStringIds.resource_usage_description;
        int n=AppStringIds.Games_category_description;
        int i2=AppStringIds.Networking_category_description;
        int i3=AppStringIds.navigation_category_description;
        int i4=AppStringIds.other_category_description;
      
        int i5=i;
        int i6=j;
        int i7=k;
        int i8=m;
        int i9=n;
        int i10=i2;
        int i11=i3;
        int i12=i4;
        int[] arrayOfInt = {i5, i6, i7, i8, i9, i10, i11, i12 };
        this.categoryDescriptionIds = arrayOfInt;
        int i13 = ViewIds.communication_layout;
        int i14 = ViewIds.location_layout;
        int i15 = ViewIds.identity_layout;
        int i16 = ViewIds.resource_layout;
        int i17 = ViewIds.games_layout;
        int i18 = ViewIds.networking_layout;
        int i19 = ViewIds.navigation_layout;
        int i20 = ViewIds.other_layout;
        int[] arrayOfInt2 = {i13, i14, i15, i16, i17, i18, i19, i20};
        this.categoryLayoutIds = arrayOfInt2;
        String str1 = "Communication";
        String str2 = "Location";
        String str3 = "IdentityInfo";
        String str4 = "Resource";
        String str5 = "Games";
        String str6 = "Networking";
        String str7 = "Navigation";
        String str8 = "Other";
        String[] arrayOfString1=new String[] {str1, str2, str3, str4, str5, str6, str7, str8};
        this.categoryNames = arrayOfString1;
        String str9 = "action_display_communication";
        String str10 = "action_display_location";
        String str11 = "action_display_identity";
        String str12 = "action_display_resource";
        String str13 = "action_display_games";
        String str14 = "action_display_networking";
        String str15 = "action_display_navigation";
        String str16 = "action_display_other";
        String[] arrayOfString2 = {str9, str10, str11, str12, str13, str14, str15, str16};
        this.categoryActionNames = arrayOfString2;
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
        FeatureChecker localFeatureChecker = new FeatureChecker(getApplicationContext());
        String str = "privacy";
        return localFeatureChecker.isFeatureEnabled(str);
    }

    /**
     * The list screen class is resolved through ServiceLocator rather than named directly here.
     */
    protected Class<?> getAppsListActivityClass()
    {
        ServiceLocator localServiceLocator = ServiceLocator.getInstance();
        return localServiceLocator.getImplementation(PrivacyAppsListActivity.class);
    }

    protected int getTotalAppsStringId()
    {
        return AppStringIds.total_apps;
    }

    protected int getHighlightColor()
    {
        return getApplicationContext().getResources().getColor(ColorIds.renratro_blue);
    }

    protected int getSpinnerItemLayoutId()
    {
        return LayoutIds.custom_spinner_list;
    }

    public class BaseAppAssistReceiver extends BroadcastReceiver
    {
        public BaseAppAssistReceiver()
        {
        }

        /**
         * The two actions are checked separately. An intent carries one action, so at most one
         * branch runs, and any other action does nothing.
         */
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str2;
            String str1 = paramIntent.getAction();
            str2 = str1;
          
            if (str2.equals("showAppsProgressUpdate"))
            {
              PrivacyDefenderActivity.this.showRecheckMessage();
            }

            if (str1.equals("hideAppsProgressUpdate"))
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
         * The reference is weak so that queued messages do not keep a finished activity reachable.
         */
        private final WeakReference<PrivacyDefenderActivity> activityRef;

        public PrivacyDefenderHandler(PrivacyDefenderActivity paramPrivacyDefenderActivity)
        {
            WeakReference localWeakReference = new WeakReference(paramPrivacyDefenderActivity);
            this.activityRef = localWeakReference;
        }

        public void handleMessage(Message paramMessage)
        {
            // Codes outside 0-9 are ignored.
            switch (paramMessage.what)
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
                    PrivacyDefenderActivity localPrivacyDefenderActivity = (PrivacyDefenderActivity)this.activityRef.get();
                    int j = paramMessage.what;
                    localPrivacyDefenderActivity.refreshCategory(j);
                }
                break;
                case 8:
                {
                    PrivacyDefenderActivity localPrivacyDefenderActivity1 = (PrivacyDefenderActivity)this.activityRef.get();
                    localPrivacyDefenderActivity1.refreshTotalAppCount();
                }
                break;
                case 9:
                {
                    PrivacyDefenderActivity localPrivacyDefenderActivity2 = (PrivacyDefenderActivity)this.activityRef.get();
                    localPrivacyDefenderActivity2.hideProgress();
                }
            }
        }
    }
}
