/*
 * Shows a description panel when the Wi-Fi action recorder has no saved records and hides it
 * otherwise. onAttach fetches the shared recorder, which onCreateView then uses, so attach must
 * come first. onCreateView finds the panel views, registers the fragment as a listener and sets
 * the first visibility. Each list-change callback posts another visibility update, and
 * onDestroyView unregisters the listener.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.sa.resources.R;
import com.zenrivio.widget.RelativeLayout;
import com.zenrivio.wifi.ui.WifiActionRecorder;

import java.util.List;

/**
 * A fragment to display configurations of Wi-Fi Protection
 */
public final class WiFiSecurityMainFragment extends SubPaneFragment implements WifiActionRecorder.Listener {

	private CardView cardView;
	private View rootView;
	private RelativeLayout mainLayout;
	private FrameLayout descLayout;
    private final static String FRAGMENT_TAG = "WiFiSecurityMainFragment";
    private WifiActionRecorder actionRecorder;

	@Override
	protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
		if (Logger.isLoggable(FRAGMENT_TAG, Log.DEBUG)) {
        	Logger.log(FRAGMENT_TAG, "onInitializeAttributes");
        }    
        mAttrLayout = R.layout.sa_wifi_main;
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 
		View view = super.onCreateView(inflater, container, savedInstanceState);
		rootView = view;

		
		cardView = rootView.findViewById(R.id.card_wifi_desc);
		mainLayout = rootView.findViewById(R.id.rl_wifi_main);
		descLayout = rootView.findViewById(R.id.ll_wifi_desc);  

        // Registered here and removed in onDestroyView, so change callbacks are tied to the
        // lifetime of this view.
        actionRecorder.addListener(this);        		
        // Sets the initial visibility before any change callback arrives.
        updateDescCard(getActivity());	
        return rootView;
	}

	@Override
	public void onSavedListChanged() {
		Logger.log(FRAGMENT_TAG, "onChange ..");
		// The activity is read inside the posted task, because the fragment may have been detached
		// by the time it runs; a null activity skips the update.
		TaskRunner.post(new Runnable() {
			public void run() {
				FragmentActivity activity;
				if ((activity = getActivity()) != null)
		        	updateDescCard(activity);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	       // Stored for later use in onCreateView and onDestroyView, which both call it without a
	       // null check.
	       actionRecorder = WifiActionRecorder.getInstance(activity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops change callbacks once the views this fragment updates are torn down.
		actionRecorder.removeListener(this);
	}  

	/**
	 * Reads the records again on every call, and returns without touching the panel if the list is
	 * null or the lookup throws.
	 */
	private void updateDescCard(final Activity activity) {
		List<?> infos;
		try {
			infos = WifiActionRecorder.getInstance(activity).getRecords();
			if (infos == null)
				return;
		} catch (Exception e) {
			return;
		}

		if (Logger.isLoggable(FRAGMENT_TAG, Log.DEBUG)) {
        	Logger.log(FRAGMENT_TAG, "info size "+ infos.size());
        }
		Logger.log(FRAGMENT_TAG, "infos: " + infos);
		// An empty list shows the description, e.g. 0 records shows it and 3 records hides it.
		if (infos.size() == 0) {

			// The visibility change is posted through TaskRunner rather than applied directly in
			// this method.
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					Logger.log(FRAGMENT_TAG, "before making card visibile");
                    descLayout.setVisibility(View.VISIBLE);
                    Logger.log(FRAGMENT_TAG, "after making card visibile");
                    descLayout.invalidate();
                    descLayout.requestFocus();
				}
			});
		} else {
			if (Logger.isLoggable(FRAGMENT_TAG, Log.DEBUG)) {
	        	Logger.log(FRAGMENT_TAG, "info is null ");
	        }
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					Logger.log(FRAGMENT_TAG, "before making card gone");
                   descLayout.setVisibility(View.GONE);
                   Logger.log(FRAGMENT_TAG, "after making card gone");
                   descLayout.invalidate();
                   descLayout.requestFocus();
				}
			});
		}
	}
}
