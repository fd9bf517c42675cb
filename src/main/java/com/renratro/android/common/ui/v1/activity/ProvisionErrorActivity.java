/*
 * Shows a provisioning error screen whose wording and buttons are chosen from an integer error
 * code passed in the launching Intent. onCreate reads the code, loads the shared AppSettings,
 * inflates the layout and then binds the views. A switch over codes 40001 to 40010 sets the title,
 * body and button labels and then picks one of three button layouts. Every visible button shares
 * one click listener, built once per activity instance.
 */
package com.renratro.android.common.ui.v1.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.ui.v1.UiResources;

/**
 * Subclasses can swap the layout behaviour only through the protected onDetailsShown hook, because
 * the view setup and layout id are private.
 */
public class ProvisionErrorActivity extends BaseActivityWithApplicationHeader {
    
	private TextView titleView;
	private TextView detailsView;
	private Button backButton;
	private Button welcomeButton;
	private Button tryAgainButton;
	private ImageView dividerView;
	
    /**
     * This stays 0 when there is no Intent or no such extra. No switch case matches 0, so the
     * layout's default texts stay and configureButtons is never called, leaving no button with a
     * listener.
     */
    int errorCode = 0;
      
	/**
	 * Supplies the SMS keyword and short code that are put into the opt-out message for code
	 * 40007.
	 */
	private AppSettings provisioner;
	
    /**
     * One instance is shared by the back, welcome and try-again buttons, so it has to tell the
     * buttons apart by the clicked view.
     */
    private final View.OnClickListener navigationListener = new AclEventLogger(this);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getIntent()) {
        	errorCode = getIntent().getIntExtra("com.renratro.android.common.ui.v1.prov.error", 0);
        }
        provisioner = AppSettings.getInstance(getApplicationContext());
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());

        updateHeader(false, false, false);
        
        // This must run after setContentView, because findViewById returns null until the layout
        // is inflated.
        getApplicationHeaderView();
    }

	private void getApplicationHeaderView() {
		titleView = this.findViewById(UiResources.id.error_title);
		detailsView = this.findViewById(UiResources.id.error_details);
		backButton = this.findViewById(UiResources.id.button_back);
		welcomeButton = this.findViewById(UiResources.id.button_welcome);
		tryAgainButton = this.findViewById(UiResources.id.button_try_again);
		dividerView = this.findViewById(UiResources.id.line);
		
		
		// The codes fall into three groups. Account-exists and invalid-entry codes (40001, 40002,
		// 40004, 40005) show welcome plus try again. No-phone, SMS opt-out, locked and cancelled
		// codes (40006 to 40010) show only a close-app back button. Code 40003 shows no buttons at
		// all.
		switch(errorCode){
		case 40001:
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_exists_title);
			detailsView.setText(UiResources.string.prov_error_account_exists_body_new_user_same_email);
			welcomeButton.setText(UiResources.string.prov_error_btn_return_user);
			
			configureButtons(2);
		break;	
		case 40002:
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_exists_title);
			detailsView.setText(UiResources.string.prov_error_account_exists_body_new_user_same_mdn);
			welcomeButton.setText(UiResources.string.prov_error_btn_return_user);
					
			configureButtons(2);
		break;	
		case 40003:		    
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_invalid_title);
			detailsView.setText(UiResources.string.prov_error_account_invalid_body);
			// This is the only case that calls the hook, right after the body text is set, so an
			// override sees the final text.
			onDetailsShown(detailsView);
			
			configureButtons(0);
		break;	
		case 40004:
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_invalid_entry_title);
			detailsView.setText(UiResources.string.prov_error_account_invalid_entry_body);
			welcomeButton.setText(UiResources.string.prov_error_btn_new_user);
			
			configureButtons(2);
		break;	
		case 40005:
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_invalid_entry_title);
			detailsView.setText(UiResources.string.prov_error_account_invalid_entry_body_last);
			welcomeButton.setText(UiResources.string.prov_error_btn_new_user);					

			configureButtons(2);
			break;
			
		case 40006:	
			// Codes 40006 to 40008 remove the title and divider with GONE, so the body text moves
			// up into their space.
			dividerView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			detailsView.setText(UiResources.string.prov_error_no_phone_number_body);
			backButton.setText(UiResources.string.prov_error_btn_close_app);

			configureButtons(1);
			break;
			
		case 40007:
			dividerView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			// The keyword and short code fill the format arguments of the string resource, in that
			// order. The result is then parsed as HTML, so the resource may contain markup.
			detailsView.setText(Html.fromHtml(getString(UiResources.string.prov_error_sms_opt_out, new Object[]{provisioner.getSmsKeyword(), provisioner.getSmsShortCode()})));
			backButton.setText(UiResources.string.prov_error_btn_close_app);

			configureButtons(1);
			break;
		
		case 40008:
			dividerView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			detailsView.setText(UiResources.string.prov_error_sms_opt_out_suspended);
			backButton.setText(UiResources.string.prov_error_btn_close_app);

			configureButtons(1);
		break;

		case 40009:
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_locked);
			detailsView.setText(UiResources.string.prov_error_account_locked_body);
			backButton.setText(UiResources.string.prov_error_btn_close_app);

			configureButtons(1);
		break;

		case 40010:
			dividerView.setVisibility(View.VISIBLE);
			titleView.setText(UiResources.string.prov_error_account_cancelled);
			detailsView.setText(UiResources.string.prov_error_account_cancelled_body);
			backButton.setText(UiResources.string.prov_error_btn_close_app);
			
			configureButtons(1);
		break;
				
		
		} 
		
	}
	
	/**
	 * State 0 hides all buttons. State 1 shows only back. State 2 shows welcome and try again. A
	 * listener is attached only to buttons made visible, and any other value changes nothing.
	 */
	private void configureButtons(int buttonStateCase){
		switch(buttonStateCase){
		case 0:    
			backButton.setVisibility(View.GONE);
			welcomeButton.setVisibility(View.GONE);
			tryAgainButton.setVisibility(View.GONE);
			break;
		case 1:    
			backButton.setVisibility(View.VISIBLE);	
			backButton.setOnClickListener(navigationListener);
			
			welcomeButton.setVisibility(View.GONE);
			tryAgainButton.setVisibility(View.GONE);			
			break;
		case 2:    
			backButton.setVisibility(View.GONE);
			
			welcomeButton.setVisibility(View.VISIBLE);
			welcomeButton.setOnClickListener(navigationListener);		
			
			tryAgainButton.setVisibility(View.VISIBLE);	
			tryAgainButton.setOnClickListener(navigationListener);
			break;
		}		
	}
    
	/**
	 * This is an empty hook, so by default nothing happens.
	 */
	protected void onDetailsShown(TextView detailsView) {		
	}
    

	private int getLayoutId() {
        return UiResources.layout.layout_prov_error;
    }

    
}
