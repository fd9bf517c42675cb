/*
 * Runs the main screen: on creation it reads the launching intent and may forward to another
 * screen, records the first-launch time and a capped show count, reports the screen view, and
 * fires a scan trigger when asked. The TaskFragment attached in the main task slot is kept and
 * restarted after creation and on each new intent. A scan trigger registered through
 * setScanFragment is shared by onCreate and onNewIntent. The survey flag set while reading the
 * launch intent is read later in onPostCreate, so intent handling has to come before the
 * broadcast.
 */
package com.zenrivio.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.ActionTrigger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Main screen activity hosting the main task fragment.
 */
public final class MainActivity extends BaseActivity implements ActionBarListener2,
        ActivityPlugin, TaskFragment.OnTaskFinishedListener {

    private static String TAG = "MainActivity";
    private SettingsStore settingsStore;
    private ActionTrigger scanFragment;
    /**
     * Set only when a messaging launch carries the survey action. sendSurveyBroadcast reads it to
     * add an extra.
     */
    private boolean surveyRequested = false;
    /**
     * Set in onAttachFragment when the main task slot holds a TaskFragment. Until then it is null,
     * and refreshes do nothing.
     */
    private TaskFragment attachedFragment = null;

    public MainActivity() {
        // activity feature flags
        super(2147483631);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so a forwarded activity is started before this screen's
        // layout exists. It also sets surveyRequested for onPostCreate.
        handleLaunchIntent();

        setContentView(R.layout.main_activity);

        settingsStore = SettingsStore.getInstance(getApplicationContext());
        recordFirstLaunchTime();
        int showTimes = settingsStore.getShowTimes();
        // The counter stops at 3. A stored 2 becomes 3, and a value of 3 or more is left
        // unchanged.
        if (showTimes <= 2) {
            settingsStore.setShowTimes(++showTimes);
        }

        reportScreenView(getApplicationContext());

        if (this.getIntent() != null && this.getIntent().hasExtra("IS_SCAN_NEEDED")) {
            // The extra is ignored here if nothing has registered through setScanFragment yet.
            if (scanFragment != null) {
                scanFragment.onTrigger();
            }
        }
    }

    private void handleLaunchIntent() {
        Intent intent= getIntent();
        String params;
        String trigger = intent.getStringExtra("TRIGGER");
        Intent launchActivity = null;
        // An ACTION extra takes precedence over SCREEN, so only one of them is used.
        if (trigger != null && trigger.equalsIgnoreCase("MESSAGING")) {

            if (intent.hasExtra("ACTION")) {
                params = intent.getStringExtra("ACTION");
                // Any action other than the survey one becomes an implicit intent. The survey
                // action only sets a flag.
                if (!params.equals("mcafee.intent.action.survey")) {
                    launchActivity = new Intent(params);
                    launchActivity.putExtra("launched from messaging", true);
                } else {
                    surveyRequested = true;
                }
            }
            else if (intent.hasExtra("SCREEN")) {
                params = intent.getStringExtra("SCREEN");
                // SCREEN is split on semicolons: the first token is a class name and the rest are
                // key=value pairs. For example, "a.B;x=1;y=2" gives class a.B with extras x=1 and
                // y=2.
                StringTokenizer st = new StringTokenizer(params,";");

                ArrayList<String> paramsList = new ArrayList<String>();
                String classname = "";

                int index = 0;
                while(st .hasMoreElements() ) {
                    if (index == 0) {
                        classname = (String)st.nextElement();
                    } else {
                        paramsList.add((String)st.nextElement());
                    }
                    index++;
                }



                // If the class cannot be loaded, launchActivity stays null and the parsed pairs
                // are skipped.
                try {
                    launchActivity = new Intent(this, Class.forName(classname));

                } catch (Exception e) {
                }

                if (paramsList.size() > 0) {
                    for (String param : paramsList) {
                        // A pair without '=' yields one element and is dropped. For "k=v=w" only k
                        // and v are used.
                        String [] kv = param.split("=");
                        if (launchActivity != null && kv.length > 1) {
                            launchActivity.putExtra(kv[0],kv[1]);
                        }
                    }
                }
            }


            if (launchActivity != null) {
                // The target is kept only if it resolves to an activity marked exported; otherwise
                // nothing is started.
                launchActivity = exportedOnly(launchActivity);
            }
            if (launchActivity != null) {
                // All incoming extras, including TRIGGER and ACTION or SCREEN, are copied onto the
                // target and overwrite same-named pairs parsed from SCREEN.
                launchActivity.putExtras(intent.getExtras());
                launchActivity.putExtra("launched from messaging", true);

                try {
                    startActivity(launchActivity);
                } catch (ActivityNotFoundException e) {
                    Logger.warn(TAG, "Activity not found:" + launchActivity);
                }
            }
        }


        // Checked independently of the messaging branch, so one launch intent can start two
        // activities.
        if (intent.hasExtra("FRAG_TO_LAUNCH")) {
            launchActivity = null;
            params = intent.getStringExtra("FRAG_TO_LAUNCH");

            // Names are matched case-insensitively, and an unknown name starts nothing.
            if (params != null ) {
                if (params.equalsIgnoreCase("privacy")) {
                    launchActivity = IntentFactory.createIntent(this,
                            "mcafee.intent.action.main.ap");
                } else if (params.equalsIgnoreCase("websecurity")) {
                    launchActivity = IntentFactory.createIntent(this,
                            "mcafee.vzw.intent.action.main.sa");
                } else if (params.equalsIgnoreCase("wifisecurity")) {
                    launchActivity = IntentFactory.createIntent(this,
                            "mcafee.intent.action.main.wp");
                }
            }

            if (launchActivity != null) {
                startActivity(launchActivity);
            }
        }
    }

    private Intent exportedOnly(Intent target) {
        // Flags of 0 request no extra resolution options. A null result means no activity matches.
        ActivityInfo info = target.resolveActivityInfo(getPackageManager(), 0);
        return (info != null && info.exported) ? target : null;
    }

    private void recordFirstLaunchTime() {
        SettingsStore storage = SettingsStore.getInstance(getApplicationContext());
        long firstLaunchTime = storage.getFirstLaunchTime() ;
        // Zero counts as never recorded, so the timestamp is written once and then kept across
        // launches.
        if(firstLaunchTime == 0) {
          storage.setFirstLaunchTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new extras.
        this.setIntent(intent);
        refreshAttachedFragment();

        if (intent != null && intent.hasExtra("IS_SCAN_NEEDED")) {
            if (scanFragment != null) {
                scanFragment.onTrigger();
            }
        }

    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        refreshAttachedFragment();
        // Runs after onCreate, so surveyRequested already reflects the launch intent. The
        // broadcast goes out on every creation, with the extra added only when the survey was
        // requested.
        sendSurveyBroadcast();
    }

    private void sendSurveyBroadcast() {
        Context context = getApplicationContext();
        Intent surveyIntent = QuaveVexIntents.SURVEY_LAUNCH.getIntentObj(context);
        if (surveyRequested) {
            surveyIntent.putExtra("survey_to_launch_frm_ntf",surveyRequested);
        }

        context.sendBroadcast(surveyIntent);
    }

    public void setScanFragment(ActionTrigger scanFragment) {
        this.scanFragment = scanFragment;
    }

    @Override
    public boolean onCustomBackPressed() {
        // If layer 5 has views, a hidden action bar is shown again. Then, if the layer's first
        // child is visible, that child is hidden, the layer is cleared and the press is consumed.
        // Otherwise the base class handles the press.
        View layoutAdd = getLayerView(5);
        if (getLayerCount(5) > 0) {

            if (layoutAdd != null && layoutAdd instanceof ViewGroup) {
                if (Build.VERSION.SDK_INT >= 11 && getSupportActionBar() != null
                        && !getSupportActionBar().isShowing()) {
                    getSupportActionBar().show();
                }

                View child = ((ViewGroup) layoutAdd).getChildAt(0);
                if (child!= null && child.isShown()) {
                    child.setVisibility(View.GONE);
                    removeLayerAllViews(5);
                    return true;
                }
            }
        }
        return super.onCustomBackPressed();
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public void onAttachFragment(FragmentRef ref) {
        super.onAttachFragment(ref);
        // Only the fragment in the mainTask slot is tracked and given this activity as its finish
        // listener.
        if (ref.getId() == R.id.mainTask) {
            if (ref.getFragment() instanceof TaskFragment) {
                attachedFragment = (TaskFragment) ref.getFragment();
                attachedFragment.setOnTaskFinishedListener(this);
            }
        }

    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onTaskFinished(FragmentRef fragmentRef) {
        Logger.debug(TAG, "Task is finished");
    }


    private void reportScreenView(final Context context) {
        // Reported on each onCreate, so a recreated activity reports again.
        ReportFactory.reportScreen(context, "Application - Main Screen", "General", null, Boolean.TRUE, null);
        if (Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug("REPORT", "reportScreenMain");
        }
    }

    private void refreshAttachedFragment() {
        if (attachedFragment != null) {
            attachedFragment.startTasks();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only drops this activity's reference; the next creation fetches the store again through
        // getInstance.
        settingsStore = null;
    }
}
