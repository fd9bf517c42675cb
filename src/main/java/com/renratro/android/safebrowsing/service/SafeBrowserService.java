/*
 * Runs as a started background service that hooks browser navigation. On creation it registers
 * itself with a BrowserObserver as the SafeBrowsingListener, and with the app preferences as a
 * change listener. The observer then calls back to have a URL checked through the shared
 * UrlChecker using the stored API key and secret, to open the WarningDialog activity for a blocked
 * URL, and to get a redirect target. Changing the "all_browser_observer" preference unregisters
 * and re-registers the observer, and onDestroy undoes both registrations.
 */
package com.renratro.android.safebrowsing.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.safebrowsing.UrlVerdict;
import com.renratro.android.safebrowsing.UrlChecker;
import com.renratro.android.safebrowsing.activity.WarningDialog;
import com.renratro.android.safebrowsing.observer.BrowserObserver;
import com.renratro.android.safebrowsing.observer.SafeBrowsingListener;

public class SafeBrowserService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SafeBrowsingListener
{
	private UrlChecker urlChecker;
	private BrowserObserver browserObserver;
	private AppCatalogPrefs settings;

	protected static PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		settings = AppCatalogPrefs.getInstance(getApplicationContext());
		settings.registerOnSharedPreferenceChangeListener(this);

		// Get an instance of our URL checker
		urlChecker = UrlChecker.getInstance();

		// The observer uses the application context and is unregistered in onDestroy, so onCreate
		// must have run before onDestroy.
		browserObserver = new BrowserObserver(getApplicationContext(), null);

		// Register with the observer service so we get notified of all the navigation events
		browserObserver.register(this);
	}

	@Override
	public void onDestroy()
	{
		browserObserver.unregister();

		// The null check and reset mean the preference listener is removed at most once.
		if (settings != null)
		{
			settings.unregisterOnSharedPreferenceChangeListener(this);
			settings = null;
		}

		super.onDestroy();
	}

	/**
	 * Check a given URL
	 */
	@Override
	public UrlVerdict checkUrl(String url)
	{
		AppCatalogPrefs settings = AppCatalogPrefs.getInstance(getApplicationContext());

		// Both key and secret must be non-null. If either is missing, no check is made and null is
		// returned instead of a verdict.
		if (null != settings.getApiKey() && null != settings.getApiSecret())
		{
			return urlChecker.check(url, settings.getApiKey(), settings.getApiSecret());
		}

		return null;
	}

	/**
	 * Show an advisory page
	 */
	@Override
	public void showWarning(String blockedurl, String browserpackage, String browserthreattype, String activityname)
	{
		Intent advisory = new Intent(this.getApplicationContext(), WarningDialog.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
		// context, which has no task of its own.
		advisory.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		advisory.putExtra("blockedurl", blockedurl);
		advisory.putExtra("browserpackage", browserpackage);
		advisory.putExtra("activityname", activityname);
		advisory.putExtra("browserthreattype", browserthreattype);
		startActivity(advisory);
	}

	/**
	 * Get a redirect URL for a given browser
	 */
	@Override
	public String getRedirectUrl(String browserpackage, String currenturl)
	{
		// Every browser gets the same blank page, whatever its package or current URL.
		return "about:blank";
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// re-register the observer if the user changes settings
		if (key.equals("all_browser_observer"))
		{
			browserObserver.unregister();
			browserObserver.register(this);
		}
	}
}
