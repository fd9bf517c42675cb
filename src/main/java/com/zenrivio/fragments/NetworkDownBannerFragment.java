/*
 * Shows an orange banner saying the network is unavailable and hides it whenever there is an
 * active connection. A connectivity receiver is registered with the activity in onAttach and
 * unregistered in onDetach. onResume also rechecks connectivity through NetworkUtils, so the
 * banner is correct when the screen returns. The close button hides the banner until the next
 * connectivity event or resume shows it again.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.commandService.NetworkUtils;
import com.quavevex.suite.R;

public class NetworkDownBannerFragment extends BannerFragment
{
    public static final String TAG=NetworkDownBannerFragment.class.getSimpleName();;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Registered against the activity, so it receives events from attach to detach, not only
        // while the fragment is resumed.
        activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    public void onDetach() {
        // Unregisters only when an activity is still available to unregister from.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        super.onDetach();
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG, "Network Change Receiver " + intent);
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null active network counts as disconnected; only the CONNECTED state hides the
            // banner, so a network that is still connecting leaves it shown.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            boolean isConnected = networkInfo != null
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED;
            setHidden(isConnected);
        }
    };

    private View bannerView;

    private ImageView closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedBundle)
    {
        // The base class inflates the banner view; the steps below restyle it.
        bannerView = super.onCreateView(inflater, container,
                savedBundle);
        // hides the banner indicator
        bannerView.findViewById(R.id.indicator).setVisibility(View.GONE);

        // customizes the close button and sets this as the listener
        closeButton = bannerView.findViewById(R.id.close);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageResource(R.drawable.close_icon);
        closeButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        closeButton.setOnClickListener(this);
        // changes the title text color to black
        ((TextView) bannerView.findViewById(R.id.title)).setTextColor(Color.BLACK);
        // changes the background to orange
        bannerView.setBackgroundResource(R.color.banner_orange);
        setTitle(getString(R.string.no_network_banner));
        setSummary(null);
        // The banner body ignores taps; only the close button, which uses this fragment as its
        // listener, reacts.
        bannerView.setClickable(false);
        bannerView.setFocusable(true);
        return bannerView;
    }

    @Override
    public void onClick(View view)
    {
        // closes/dismisses the banner on close otherwise forwards to the super
        // class
        super.onClick(view);
        // The superclass handles the click first; a click on close then hides the banner.
        if (view.getId() == R.id.close)
        {
            setHidden(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setHidden(NetworkUtils.isConnected(getActivity()));
    }



}
