/*
 * Lists the apps of one category chosen by the intent action, such as "action_display_location".
 * onResume shows a progress dialog and starts LoadAppsTask, whose background step runs the
 * matching repository query and stores the cursors and a category number in shared fields.
 * onPostExecute then sends message 1523 to MessageHandler, which builds the list adapter from
 * those fields on the main thread, closes the previously shown cursors and removes the dialog. A
 * local broadcast receiver lives from onCreate to onDestroy, and cursors are closed on stop and
 * destroy.
 */
package com.renratro.android.app_assist.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.ListView;

import com.renratro.android.app_assist.adapter.AppListAdapter;
import com.renratro.android.app_assist.data.AppAssistRepository;
import com.renratro.android.app_assist.tasks.BackgroundAppsTask;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.resources.R;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.utils.ConfigurationManager;

import java.lang.ref.WeakReference;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PrivacyAppsListActivity extends BaseActivityWithApplicationHeader {

    private final static Logger logger = LoggerFactory.getLogger(PrivacyAppsListActivity.class);

    /**
     * Initialized with this while the object is constructed, before any lifecycle callback.
     */
    private final UITracker tracker = UITrackerRepository.Instance.getTracker(this);

	private ListView listView;
	private AppListAdapter adapter;
	/**
	 * Category number handed to the adapter: 5 after initViews, then 6 to 13 as set by the load
	 * method matching the action.
	 */
	public int category;
	BackgroundAppsTask backgroundTask;
	/**
	 * Holds the result of the latest load and is written on the task's background thread;
	 * shownCursors holds the array currently bound to the list.
	 */
	private Cursor[] cursors;
	private Cursor[] shownCursors;
	MessageHandler handler;

   private LoadAppsTask loadTask;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new MessageHandler(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId());
        
        updateHeader(true, true, ConfigurationManager.getInstance().get("Android_PrivacyAppsListActivity_ShouldShowHelpIcon", Boolean.class, true));
        
        registerUpdateReceiver();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        String action = getIntent().getAction();
        
        // Turns "action_display_location" into "location" and then "Location" using the current
        // locale, giving the event "View_Location". An action without the prefix keeps its text
        // apart from the capital first letter.
        action = action.replaceFirst("action_display_", "");
        action = action.substring(0, 1).toUpperCase(getResources().getConfiguration().locale) + action.substring(1);
        
        tracker.onAction("View_" + action, new AnalyticsParam[] { new AnalyticsParam("AppCategory", action) });
    }

    protected int layoutId() {
    		return R.layout.app_list_layout;
	}

    /**
     * Only id 1001 has a dialog; showDialog(1001) in onResume creates it and removeDialog(1001) in
     * the handler discards it, and other ids get null.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case 1001:
            dialog = createProgressDialog();
            break;
        }
        return dialog;
    }

    protected Dialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the spinner stays until the handler removes it after a load.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("App Assist");
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

	private void initViews() {
        listView = findViewById(listViewId());
        category = 5;
    }

	protected int listViewId() {
        return R.id.app_list_general_listview;
    }

    @Override
    protected void onPause() {
        if(backgroundTask!=null && backgroundTask.getStatus().equals(AsyncTask.Status.RUNNING)){
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // cancel(false) lets the running query finish; AsyncTask then calls onCancelled instead of
        // onPostExecute, so the new cursors are closed and no list update is sent.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cursors closed here are replaced on the next onResume, which always starts a fresh load.
        if (cursors != null) {
            for(int i=0;i<cursors.length;i++) {
                if(cursors[i]!=null) {
                    cursors[i].close();
                }
            }
        }
        super.onStop();
    }
    
	@Override
    protected void onResume() {
		super.onResume();
		// A new task runs on every resume, so the list is queried again each time the screen
		// returns to the foreground.
		showDialog(1001);

        loadTask = new LoadAppsTask(getIntent().getAction());
        loadTask.execute(new Void[0]);
	}
	
	@Override
	public void onDestroy() {
		if (cursors != null) {
			for(int i=0;i<cursors.length;i++) {
				if(cursors[i]!=null) {
					cursors[i].close();
				}
			}
		}
		
		// Pairs with the registration made in onCreate through registerUpdateReceiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		
		super.onDestroy();
	}

	private void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("com.renratro.android.app_assist.privacy.action_update_ui");
		updateReceiver = new UiUpdateReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
	}

    private BroadcastReceiver updateReceiver;

    private void loadLocationApps(){
		category = 7;
		// Each load method swaps in a new one-element array holding the query result; the new
		// array's identity is what loadApps and the handler compare against.
		cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getLocationApps();
    }

	private void loadResourceApps(){
		category = 9;
		cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getResourceApps();
	}
	
	private void loadIdentityApps(){
		category = 8;
		cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getIdentityApps();
	}
		
	private void loadCommunicationApps(){
		category = 6;
		cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getCommunicationApps();
	}

    private void loadGamesApps() {
        category = 10;
        cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getGamesApps();
    }

    private void loadNetworkingApps() {
        category = 11;
        cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getNetworkingApps();
    }

    private void loadNavigationApps() {
        category = 12;
        cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getNavigationApps();
    }

    private void loadOtherApps() {
        category = 13;
        cursors = new Cursor[1];
        cursors[0] = AppAssistRepository.getInstance(this).getOtherApps();
    }
	
    private void refreshList() {
    		adapter.refresh();
    }

    /**
     * Null arrays and null entries are skipped.
     */
    private void closeCursors(Cursor[] aCursors) {
        if (aCursors != null) {
            for (Cursor c : aCursors) {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(resultCode == 101) {
            setResult(101);
            finish();
        }
    }

    class MessageHandler extends Handler{
        private WeakReference<PrivacyAppsListActivity> activityRef;

        public MessageHandler(PrivacyAppsListActivity aActivity){
            activityRef = new WeakReference<PrivacyAppsListActivity>(aActivity);
        }
		
        @Override
        public void handleMessage(Message msg){
            // 1523 is the only message acted on, sent by notifyLoaded after a load.
            if (msg.what == 1523){
                PrivacyAppsListActivity activity = activityRef.get();
                if(activity!=null){
					adapter = createAdapter(PrivacyAppsListActivity.this, cursors, true, category);
                    
					listView.setAdapter(adapter);
					// Arrays are compared by identity: when no new query replaced cursors, the
					// same array stays bound and is not closed. On the first load shownCursors is
					// null and nothing is closed.
					if (shownCursors != cursors) {
						closeCursors(shownCursors);
					}
					shownCursors = cursors;
					refreshList();
					
					// Removing dialog 1001 after the adapter is set ends the spinner shown in
					// onResume.
					removeDialog(1001);
                }
            }
        }
    }

    /**
     * Factory hook a subclass can override to supply a different adapter; autoRequery and the
     * category are passed through unchanged.
     */
    protected AppListAdapter createAdapter(PrivacyAppsListActivity aActivity, Cursor[] aCursors, boolean autoRequery, int category2) {
		return new AppListAdapter(aActivity, aCursors, autoRequery, category2);
	}

	private class LoadAppsTask extends AsyncTask {
    private final String actionName;
    private Cursor[] loadedCursors;

    public LoadAppsTask(final String actionName) {
      this.actionName = actionName;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      // The cast holds because onResume passes a Void[] as the parameter array.
      return loadApps((Void[]) objects);
    }

    protected Exception loadApps(Void... params) {
      Exception ex = null;
      // Snapshot taken before the query, so loadedCursors is set only when this task produced a
      // new array. An action matching no branch leaves both cursors and loadedCursors unchanged.
      Cursor[] before = cursors;
      try {
        if(actionName.equals("action_display_communication")){
          loadCommunicationApps();
        }else if(actionName.equals("action_display_location")){
          loadLocationApps();
        }else if(actionName.equals("action_display_resource")){
          loadResourceApps();
        }else if(actionName.equals("action_display_identity")){
          loadIdentityApps();
        } else if (actionName.equals("action_display_games")) {
          loadGamesApps();
        } else if (actionName.equals("action_display_networking")) {
          loadNetworkingApps();
        } else if (actionName.equals("action_display_navigation")) {
          loadNavigationApps();
        } else if (actionName.equals("action_display_other")) {
          loadOtherApps();
        }
      } catch (Exception e) {
        logger.error("Exception loading security settings.", e);
      }
      if (cursors != before) {
        loadedCursors = cursors;
      }
      return ex;
    }

    @Override
    protected void onCancelled(Object result) {
      // Runs on the main thread instead of onPostExecute, so the handler message is never sent and
      // these cursors were never bound to an adapter.
      closeCursors(loadedCursors);
    }

    protected void onPostExecute(Object result) {
      // Perform the UI cleanup
      notifyLoaded((Exception)result);
    }

    protected void notifyLoaded(Exception ex){
      // The binding runs later on the handler's looper, the main thread where onCreate built it,
      // after this callback returns.
      handler.sendEmptyMessage(1523);

      // Perform the specific notification of the specific exception
      if(ex != null){
        logger.error("Exception loading app assist settings.", ex);
      }
    }
  }
}
