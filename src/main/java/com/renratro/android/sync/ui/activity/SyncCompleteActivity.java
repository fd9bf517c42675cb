/*
 * Shows the screen reached after a sync finishes: the layout is inflated, the header is
 * configured, and added, edited and deleted counts for contacts, photos and videos are read from
 * SyncSettings into text views. onCreate requests the no-title window feature and then calls
 * setupLayout, which sets the content view, wires the main menu button and fills in the counts.
 * The main menu button opens the main menu activity and finishes this one. Finishing makes onPause
 * see isFinishing() as true, and that is when the sync survey prompt is offered.
 */
package com.renratro.android.sync.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.common.activity.HelpActivity;
import com.renratro.android.common.activity.interfaces.IMainMenuActivity;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.sync.R;
import com.renratro.android.sync.util.SyncSurveyHelper;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

public class SyncCompleteActivity extends BaseActivityWithApplicationHeader {
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested after the base onCreate but before setupLayout,
        // because Android accepts window features only before setContentView is called, and
        // setupLayout makes that call.
        super.onCreate(savedInstanceState);

        //Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Initialize the views or fields.
        setupLayout();
    }

    @Override
    protected final void onPause() {
        super.onPause();

        // onPause also runs when the activity is only covered or sent to the background, so the
        // survey is prompted only when the activity is actually going away.
        if (isFinishing()) {
            SyncSurveyHelper.promptSurvey(this);
        }
    }
    
    /**
     * Protected so a subclass can supply a different layout, which setupLayout then inflates. That
     * layout must still contain every view id that setupLayout and showSyncCounts look up.
     */
    protected int getLayoutResId() {
       return R.layout.sync_complete;
    }
    
    /**
     * Returns to the main menu activity, whose concrete class is resolved at run time through
     * ServiceLocator rather than referenced directly.
     */
    private final class MainMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // open the main activity
            Class<?> mainActivityClass = ServiceLocator.getInstance().lookup(IMainMenuActivity.class);
            Intent mainIntent = new Intent(SyncCompleteActivity.this, mainActivityClass);
            // With CLEAR_TOP, an existing main menu instance is brought forward and the activities
            // above it are removed, instead of stacking a new copy on top.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            startActivity(mainIntent);
            // finish() removes this screen and, through onPause, triggers the survey prompt.
            finish();
        }
    }

	@Override
	public Class<?> getHelpActivityClass() {
		return HelpActivity.class;
	}
    
	protected void setupLayout() {
        // The layout must be set before any findViewById call below, or the lookups return null.
        setContentView(getLayoutResId());
        
        //Set the header; whether the Help icon is shown comes from the configuration
        boolean showHelpIcon = ConfigurationManager.getInstance().get(
                "Android_SyncCompleteActivity_ShouldShowHelpIcon",
                Boolean.class, true);
        
        // The help icon flag is read from configuration under this key and defaults to true when
        // no value is present.
        updateHeader(true, true, showHelpIcon);
        
        getMainMenuButton().setOnClickListener(new MainMenuListener());
        
        showSyncCounts();        
    }
    
    /**
     * Each label is the stored count, a space and a localized verb. For example, 3 contacts added
     * on the phone shows as "3 " followed by the sync_complete_added text. Photos and videos show
     * only added and deleted counts. The values are read once here and are not refreshed while the
     * screen stays open.
     */
    protected void showSyncCounts() {
        SyncSettings appSettings = SyncSettings.getInstance(getApplicationContext());
        
        ((TextView)findViewById(R.id.contacts_added_on_phone_textview)).setText(appSettings.getContactsAddedOnPhone()+ 
                " " + getString(R.string.sync_complete_added));
    	
        ((TextView)findViewById(R.id.contacts_edited_on_phone_textview)).setText(appSettings.getContactsEditedOnPhone()+ 
                " " + getString(R.string.sync_complete_edited));
       
        ((TextView)findViewById(R.id.contacts_deleted_on_phone_textview)).setText(appSettings.getContactsDeletedOnPhone() +
                " " + getString(R.string.sync_complete_deleted)); 
    	
        ((TextView)findViewById(R.id.contacts_added_on_web_textview)).setText(appSettings.getContactsAddedOnWeb() +
                " " + getString(R.string.sync_complete_added));

        ((TextView)findViewById(R.id.contacts_edited_on_web_textview)).setText(appSettings.getContactsEditedOnWeb() +
                " " + getString(R.string.sync_complete_edited));

        ((TextView)findViewById(R.id.contacts_deleted_on_web_textview)).setText(appSettings.getContactsDeletedOnWeb()  + 
                " " + getString(R.string.sync_complete_deleted)); 
        
        ((TextView)findViewById(R.id.photos_added_on_phone_textview)).setText(appSettings.getPhotosAddedOnPhone() +
                " " + getString(R.string.sync_complete_added));
                
        ((TextView)findViewById(R.id.photos_deleted_on_phone_textview)).setText(appSettings.getPhotosDeletedOnPhone() +
                " " + getString(R.string.sync_complete_deleted)); 
        
        ((TextView)findViewById(R.id.photos_added_on_web_textview)).setText(appSettings.getPhotosAddedOnWeb() +
                " " + getString(R.string.sync_complete_added));
        
        ((TextView)findViewById(R.id.photos_deleted_on_web_textview)).setText(appSettings.getPhotosDeletedOnWeb() +
                " " + getString(R.string.sync_complete_deleted)); 
        
        ((TextView)findViewById(R.id.videos_added_on_phone_textview)).setText(appSettings.getVideosAddedOnPhone() +
                " " + getString(R.string.sync_complete_added));
               
        ((TextView)findViewById(R.id.videos_deleted_on_phone_textview)).setText(appSettings.getVideosDeletedOnPhone() +
                " " + getString(R.string.sync_complete_deleted)); 
        
        ((TextView)findViewById(R.id.videos_added_on_web_textview)).setText(appSettings.getVideosAddedOnWeb() +
                " " + getString(R.string.sync_complete_added));
        
        ((TextView)findViewById(R.id.videos_deleted_on_web_textview)).setText(appSettings.getVideosDeletedOnWeb() +
                " " + getString(R.string.sync_complete_deleted)); 
    }
    
    /**
     * Looked up on each call rather than cached, so it only works after setContentView has run.
     */
    private Button getMainMenuButton() {
        return (Button)findViewById(R.id.sync_complete_main_menu_button);
    }
}
