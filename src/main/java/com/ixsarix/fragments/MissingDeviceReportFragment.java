/*
 * Shows a security-report entry whose summary reads GPS on or off. The summary refreshes when GPS
 * status events arrive, when the system's allowed location providers setting changes, or when the
 * "TrackLocationLastTime" preference changes. onViewCreated hides the entry on unsupported devices
 * and otherwise obtains the LocationManager and preferences. onStart registers the three listeners
 * and onStop removes them. Listener callbacks can arrive off the main thread, so refreshGpsState
 * moves the view update onto the UI thread. License changes hide the entry for unregistered users.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

public class MissingDeviceReportFragment extends SecurityReportEntryFragment implements SharedPreferences.OnSharedPreferenceChangeListener, GpsStatus.Listener
{
	private LocationManager locationManager;
	private SharedPreferences preferences;
	/**
	 * The observer is tied to the BackgroundExecutor handler, so onChange and its refreshGpsState
	 * call run off the UI thread, which is why the refresh posts its view work with runOnUiThread.
	 */
	private final ContentObserver locationObserver = new ContentObserver(BackgroundExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshGpsState();
        }
    };
	
	@Override
	public void onStart()
	{
		super.onStart();
		// preferences and locationManager stay null when onViewCreated returned early on an
		// unsupported device, so each registration is guarded.
		if (preferences != null) {
		    preferences.registerOnSharedPreferenceChangeListener(this);
		}
		if (locationManager != null) {
		    // A SecurityException here, such as when location permission is missing, is only
		    // logged, so the content observer below is still registered.
		    try {
		        locationManager.addGpsStatusListener(this);
		    } catch(SecurityException e) {
		        Logger.warn("MissingDeviceReportFragment", "", e);
		    }
		}
		// notifyForDescendants is false, so only changes to this exact settings URI trigger the
		// observer.
		getActivity().getContentResolver().registerContentObserver(
		        Settings.Secure.getUriFor("location_providers_allowed"), false,
		        locationObserver);
        // Refreshes at once so the summary catches any GPS change made while the fragment was
        // stopped.
        refreshGpsState();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
        if (locationManager != null) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch(SecurityException e) {
                Logger.warn("MissingDeviceReportFragment", "", e);
            }
        }
	}

    @Override
	public void onStop()
	{
		super.onStop();
		if (preferences != null) {
		    preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	if (locationManager != null) {
		    locationManager.removeGpsStatusListener(this);
	}
	// This mirrors the registration in onStart, so the observer fires only between start and stop.
	getActivity().getContentResolver().unregisterContentObserver(
	        locationObserver);
	}
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // On unsupported devices the entry is hidden and no location manager or preferences are
        // fetched.
        if (! CommonPhoneUtils.isFeatureSupported(getActivity())) {
            setVisibility(View.GONE);
            return;
        }
        
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        // This is the preference file whose "TrackLocationLastTime" key onSharedPreferenceChanged
        // watches.
        preferences = getActivity().getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        ImageView next = view.findViewById(R.id.next);
        // The next arrow is hidden only if the layout has one, so the lookup result is
        // null-checked.
        if (next != null) {
            next.setVisibility(View.GONE);
        }
        refreshGpsState();
    }
    
    private void refreshGpsState()
    {
        Activity ac = getActivity();
        if(ac != null) {
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again inside the runnable because the fragment may
                    // detach between posting and running.
                    Context context = getActivity();
                    if (context == null) {
        				return;
        			}
                    
                    // Disabled entries keep their summary; enabled ones show state_on unless the
                    // GPS provider is off.
                    if (isEnabled()) {
                        int stateid = R.string.state_on;
                        if (!isGpsEnabled()) {
                            stateid = R.string.state_off;
                        }
                        setTitleBold(Html.fromHtml(context.getString(R.string.ws_dp_report_gps_prefix)));
                        Logger.debug("MissingDeviceReportFragment", "stateid " + context.getString(stateid));
                        // mAttrSummary and the displayed summary get the same text.
                        mAttrSummary = context.getString(stateid);
                        setSummary(context.getString(stateid));
                    }
                    
                    
                }
            });
        }
        // This runs on the caller's thread, even when no activity is attached and the runnable was
        // never posted.
        setActivateNowReminder();
    }
    
    private boolean isGpsEnabled()
    {
        // Reports false both on unsupported devices and before onViewCreated has set
        // locationManager.
        if (! CommonPhoneUtils.isFeatureSupported(getActivity()) || locationManager == null) {
            return false;
        }
        
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Changes to any other preference key are ignored.
        if ("TrackLocationLastTime".equals(key)) {
            if (Logger.isLoggable("MissingDeviceReportFragment", Log.DEBUG)) {
                Logger.debug("MissingDeviceReportFragment", "onSharedPreferenceChanged  key: " + key);
            }
            refreshGpsState();
        }
    }

    @Override
    public void onGpsStatusChanged(int event)
    {
        // Only start, stop and first-fix events refresh; other events, such as the frequent
        // satellite status updates, are ignored.
        if (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED || event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            Logger.debug("MissingDeviceReportFragment", "onGpsStatusChanged " );
            refreshGpsState();
        }    
    }

    @Override
    public void onLicenseChanged() {
        // Unregistered users get the entry hidden and skip the base license handling entirely.
        if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            super.onLicenseChanged();
        } else {
            setHidden(true);
        }
    }
    @Override
    protected void onInitializeAttributes(Context pContext)
    {
        super.onInitializeAttributes(pContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 2);
    }
}
