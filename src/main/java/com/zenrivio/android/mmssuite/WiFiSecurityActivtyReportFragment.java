/*
 * Provides a security report entry that shows Wi-Fi protection totals: a title plus a green
 * summary built from the blocked count and the protected bytes. Both onResume and a change to the
 * "WiFiprotection" preference call refreshSummary. When the fragment is attached and enabled,
 * refreshSummary runs updateReportSummary on the UI thread through refreshRunnable. A tap starts
 * the main screen action when the feature is enabled.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.sa.resources.R;
import com.zenrivio.wifiprotection.WifiProtectionManager;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * A fragment to display the overall status of secure connection
 */
public class WiFiSecurityActivtyReportFragment extends SecurityReportEntryFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final String logTag = WiFiSecurityActivtyReportFragment.class.getSimpleName();
	/**
	 * onResume posts to this handler, and refreshSummary then hops to the UI thread itself.
	 */
	private final Handler uiHandler = BackgroundExecutor.getHandler();


	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
	{
		if ( getActivity() != null )
		{
			// Only this key triggers a refresh; changes to other preferences are ignored.
			boolean update = ("WiFiprotection".equals(key));
		
			if ( update )
			{			
				refreshSummary();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		uiHandler.post(new Runnable()
        {
        	@Override
        	public void run()
        	{
        		refreshSummary();
        	}
        });
		Logger.log(logTag, "Activity Report onResume");
	}
	
	/**
	 * Updates the report summary; run on the UI thread.
	 */
	protected final Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateReportSummary();
		}
	};

	protected void refreshSummary()
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			// A disabled entry keeps whatever summary it already has.
			if (isEnabled())
			{
				activity.runOnUiThread(refreshRunnable);
			}
		}
	}

	/**
	 * Name: updateReportSummary
	 * 
	 * @return void
	 */
	private void updateReportSummary()
	{
		final Activity activity = getActivity();
		if (activity==null)
		{
			return;
		}

		setTitle(Html.fromHtml(activity.getString(R.string.mms_wifi_main_title)));

		Spanned s=null;
		final SettingsStore store = SettingsStore.getInstance(activity);
		final long n_wifi_blocked = store.getBlockedCount();
		final long n_wifi_protected = WifiProtectionManager.getInstance().getProtectedBytes();
		final String sprotected = WifiProtectionManager.getInstance().getProtectedText();
		String s_wifi_protected=null;		
		String substring = null;
		if (n_wifi_protected >= 1)
		{
			s_wifi_protected = activity.getString(R.string.mms_wifi_protectedByte, sprotected);
		}

		// More than one blocked item uses the plural string and exactly one uses the singular
		// string. Zero or less gives no blocked line.
		if (n_wifi_blocked > 1) 
		{
			substring = activity
					.getString(R.string.mms_wifi_substring_plural,n_wifi_blocked);
		} else if (n_wifi_blocked == 1) 
		{
			substring = activity.getString(R.string.mms_wifi_substring_singular,n_wifi_blocked);
		}

		// The summary is replaced only when at least one line is present; otherwise the previous
		// summary stays.
		boolean breplace=true;
		final Resources res = activity.getResources();
		// Masking with 0xffffff drops alpha so that %06X gives six hex digits; for example,
		// 0xFF4CAF50 becomes "4CAF50". When both lines are present they are joined with a line
		// break.
		if (substring != null && n_wifi_blocked >= 1 && s_wifi_protected != null && n_wifi_protected >=1) 
			s=Html.fromHtml(String.format("<font color=\"#%06X\">%s<br/>%s</font>",
					res.getColor(R.color.renewal_green) & 0xffffff,
					substring,
					s_wifi_protected));
		else if (s_wifi_protected != null && n_wifi_protected >=1) 
		{
			s=Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
					res.getColor(R.color.renewal_green) & 0xffffff,
					s_wifi_protected));
		}
		else if (substring != null && n_wifi_blocked >= 1) 
		{
			s=Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
					res.getColor(R.color.renewal_green) & 0xffffff,
					substring));
		}
		else 
		{
			breplace=false;
		}
		if (breplace) 
		{
			setSummary(s);
		}
	}

	public boolean takeAction() {
		{
			final Activity activity = getActivity();
	        // A detached fragment still reports the tap as handled.
	        if( activity == null )
	        {
	        	return true;
	        }

	        if( isFeatureEnable() )
	        {
				Intent intent = new Intent("mcafee.vzw.intent.action.main.sa");
				// SINGLE_TOP reuses the activity if it is already on top instead of stacking a new
				// copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
	        }
			// The tap is always reported as handled, even when the disabled feature makes it do
			// nothing.
			return true;
		}

	}

}
