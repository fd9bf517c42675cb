/*
 * Shows how many networks were logged in the last 24 hours and opens NetworkProtectedActivity when
 * the section is tapped. The count is read from NetworkLogStorage in onResume and again whenever a
 * local "NETWORK_LOG_CHANGED" broadcast arrives. The receiver does not touch the views itself: it
 * posts a message with the count to a main-looper handler, which calls updateCount. onCreateView
 * must run before onResume, because it sets the storage and the views that both update paths use.
 * The receiver and pending messages live only between onResume and onPause.
 */
package com.zenrivio.verizon.vpn.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.verizon.vpn.ui.networkProtected.NetworkProtectedActivity;

import java.util.Locale;

/**
 * Class responsible to handle networks protected feature.
 */
public class ProtectionDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ProtectionDetailsFragment.class.getSimpleName();

    private TextView countView;
    private RelativeLayout protectedLayout;
    private NetworkLogStorage networkLogStorage;

    /**
     * Handles only messages with what == 1, whose Bundle carries the count under
     * "key_network_protected_count"; cancelUpdates removes the same what value.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                Bundle data = msg.getData();
                // getInt returns 0 if the key is absent, so a message without data shows a count
                // of 0.
                int count = data.getInt("key_network_protected_count");

                updateCount(count);
            }
        }
    };

    /**
     * Broadcast receiver to receive network log storage changed broadcasts
     */
    private BroadcastReceiver networkLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "networkLogDBChangedListener: onReceive()");

            // Reusing what 1 lets cancelUpdates drop this message if the fragment pauses before it
            // is handled.
            Message msg = updateHandler.obtainMessage(1);
            Bundle data = new Bundle();

            // Count the networks of the last 24 hours.
            long startTime = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            // The storage query runs inside onReceive, before the message is posted.
            int count = networkLogStorage.getNetworkCount(startTime);

            data.putInt("key_network_protected_count", count);

            msg.setData(data);
            updateHandler.sendMessage(msg);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.network_protected_section, container, false);

        // Set here rather than in onCreate, so the view must exist before onResume or the receiver
        // read from storage.
        networkLogStorage = NetworkLogStorage.getInstance(getContext());

        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the count directly so the screen is current on return, since broadcasts sent while
        // paused were not received.
        long startTime = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        int count = networkLogStorage.getNetworkCount(startTime);

        updateCount(count);

        registerNetworkLogReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes queued count messages so none reaches updateCount after the fragment leaves the
        // foreground.
        cancelUpdates();

        unregisterNetworkLogReceiver();
    }

    private void bindViews(View view) {

        protectedLayout = view.findViewById(R.id.networkProtectedActivity);
        countView = view.findViewById(R.id.networkProtectedCountMain);

        // Only the section layout gets this listener here.
        protectedLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.networkProtectedActivity ||
                id == R.id.networkProtectedActivityNavigationIcon) {
            Intent intent = new Intent(getContext(), NetworkProtectedActivity.class);
            // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
            // second one on repeated taps.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Network Protected activity is called ");
        }
    }

    private void cancelUpdates() {
        updateHandler.removeMessages(1);
    }

    private void updateCount(int count) {
        // Pads to at least two digits, for example 7 becomes "07" and 123 stays "123".
        countView.setText(String.format(Locale.ENGLISH, "%02d", count));
        // Only counts above one use the plural string; 0 and 1 both use the singular
        // "network_protected".
        if (count > 1 ) {
            protectedLayout.setContentDescription(count + " " + getString(R.string.networks_protected));
        } else {
            protectedLayout.setContentDescription(count + " " + getString(R.string.network_protected));
        }
    }

    private void registerNetworkLogReceiver() {
        // A LocalBroadcastManager receiver hears only broadcasts sent through
        // LocalBroadcastManager inside this app, not system-wide ones.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(networkLogReceiver,
                new IntentFilter("NETWORK_LOG_CHANGED"));
    }

    private void unregisterNetworkLogReceiver() {
        // Must pair with the registration in onResume, or the receiver keeps the fragment
        // referenced after pause.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(networkLogReceiver);
    }
}
