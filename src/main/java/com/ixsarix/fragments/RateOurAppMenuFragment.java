/*
 * Adds a "rate the app" options menu item that opens this app's page in the Amazon or Play store.
 * The item is placed 100 after the help item and uses that order as its id. It is visible only
 * when the "rate_the_app" preferences record a use count and a store-device flag, and the Amazon
 * Appstore is installed. takeAction launches the store and shows a toast, and onPrepareReport
 * supplies the analytics fields.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.CommonPhoneUtils;

public class RateOurAppMenuFragment extends MenuFragment {
	
	@Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        menuTitle = context.getText(R.string.ws_menu_rate_app);
        menuIcon = R.drawable.ws_rate_app;
        menuOrder =  context.getResources().getInteger(R.integer.menu_help) + 100;
        // Using the order as the id is what lets onPrepareOptionsMenu find the item with
        // findItem(menuId).
        menuId = menuOrder;
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Activity activity = getActivity();
		if (activity == null) { return; }
		
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(menuId);
    	if (item != null) {
            SharedPreferences rateAppPrefs = activity.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
            int instanceCount = rateAppPrefs.getInt("instance_count", 0);
            boolean isAmazonPlaystoreDevice = rateAppPrefs.getBoolean("google_play_device", false)
                    || rateAppPrefs.getBoolean("amazon_device", false);
            // All three conditions must hold. Example: instance_count 3 and google_play_device
            // true, but no Amazon Appstore, leaves the item hidden.
            boolean status = instanceCount > 0 && isAmazonPlaystoreDevice;
            item.setVisible(status && CommonPhoneUtils.isAmazonAppStoreInstalled(getActivity()));
    	}
	}
	
	@Override
    public boolean takeAction()
    {
        String packageName = null;
        int msgID = -1;
        String marketUri = null;
        checkReportEvent();
        Context ctx = this.getActivity().getApplicationContext();
        if(CommonPhoneUtils.isInstalledFromAmazon(ctx) || RateTheApp.isAmazonDevice(ctx))
        {
            msgID = R.string.ws_user_feedback_rate_mms_msg_amazon; 
            marketUri = "amzn://apps/android?p=";
        }
        else
        {
            msgID = R.string.ws_user_feedback_rate_mms_msg_playstore; 
            marketUri = "market://details?id=";
        }
        try
        {
            packageName = getActivity().getApplicationContext().getPackageName();
            Intent rateTheApp = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(marketUri + packageName));
            rateTheApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(rateTheApp);
            // The toast appears only if startActivity returned; any exception is swallowed and
            // takeAction still returns true.
            if(msgID != -1)
                MessageToast.makeText(ctx, msgID,Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {

        }
        return true;
    }

    @Override
    protected boolean onPrepareReport(Report report){
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Rate App");
        return true;
    } 

}
