/*
 * Specializes the generic sync progress screen for a full sync run by supplying its own callback
 * and switching which buttons are visible as the sync moves between states. While a sync runs,
 * showSyncState shows the stop button and hides the details and main menu buttons. When
 * SyncCallback receives completion, it records success, stores the sync direction on the intent,
 * clears the pending-sync flag and calls showResultSummary, which shows the details and main menu
 * buttons. A low-battery callback instead opens a warning dialog with continue and cancel choices.
 */
package com.renratro.android.sync.ui.activity;

import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.common.activity.HelpActivity;
import com.renratro.android.sync.R;
import com.renratro.android.sync.callbacks.SyncManagerCallback;
import com.renratro.android.sync.models.SyncDirection;
import com.renratro.android.util.enums.SyncStatus;
import com.renratro.psscore.utils.ConfigurationManager;

public class SyncProgressActivity extends AbstractSyncProgressActivity {

    @Override
    protected final Class<?> getApplicationHeaderView() {
        return SyncCompleteActivity.class;
    }
    
    @Override
	public Class<?> getHelpActivityClass() {
		return HelpActivity.class;
	}
    
    @Override
    protected void setupViews() {
        // Requested before super.setupViews, since Android only accepts window features before the
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.setupViews();
        // The help icon visibility comes from configuration under this key and defaults to true.
        boolean showHelpIcon = ConfigurationManager.getInstance().get(
                "Android_SyncProgressActivity_ShouldShowHelpIcon",
                Boolean.class, true);
        
        updateHeader(true, true, showHelpIcon);
        getHeaderTextView().setText(getString(R.string.sync_in_progress));
    }    
    
    @Override
    protected SyncManagerCallback createCallback() {
        return new SyncCallback();
    }
    
    @Override
    protected void showResultSummary() {
        // The base summary runs first, then the header text and the two result buttons are
        // updated. Listeners are attached anew on each call and receive this activity.
        super.showResultSummary();
        
        getHeaderTextView().setText(getString(R.string.sync_progress_complete));
        
        getSyncDetailsButton().setVisibility(View.VISIBLE);
        getSyncDetailsButton().setOnClickListener(new SyncDetailsButtonListener(this));
        
        getMainMenuButton().setVisibility(View.VISIBLE);
        getMainMenuButton().setOnClickListener(new MainMenuButtonListener(this));
    }
    
    @Override
    protected void showSyncState(SyncManagerCallback.SyncState syncState) {
        // Resets the screen to its in-progress look before the base class renders the state,
        // undoing what showResultSummary made visible.
        getHeaderTextView().setText(getString(R.string.sync_in_progress));
        getSyncDetailsButton().setVisibility(View.GONE);
        getMainMenuButton().setVisibility(View.GONE);
        getStopSyncButton().setVisibility(View.VISIBLE);
        
        super.showSyncState(syncState);
    }
    
    private Button getSyncDetailsButton() {
        return (Button)findViewById(R.id.sync_progress_sync_details_button);
    }
    
    private Button getMainMenuButton() {
        return (Button)findViewById(R.id.sync_progress_main_menu_button);
    }
    
    private final class SyncCallback extends ServiceCallback {
        @Override
        public void onComplete(SyncDirection direction) {
            setSyncStatus(SyncStatus.Success);
            
            // Stored on this activity's own intent as a string, so later readers of getIntent()
            // can tell which direction the completed sync went.
            getIntent().putExtra("com.renratro.android.extra.sync.direction", direction.toString());
            
            // Clear the pending sync flag
            SyncSettings.getInstance(getApplicationContext()).setSyncPending(false);
            
            // Called only after status, direction and the pending flag are updated.
            showResultSummary();         
        }

        @Override
        public void onLowBattery(int levelPercentage) { 
            setSyncStatus(SyncStatus.Low_Battery);
            
            //Fill in battery level
            String dialogContinueMessage = getString(R.string.low_battery_dialog_continue_message).
                          replace(getString(R.string.battery_level), String.valueOf(levelPercentage));
             
            getAlertDialog().show(R.drawable.icon_battery_warning, 
                getString(R.string.low_battery_warning_title),
                dialogContinueMessage,
                getString(R.string.continue_sync_button),
                getString(android.R.string.cancel));
        }        
    }
}
