/*
 * Shows a banner whose title is the safe-risk text and adds a close icon that hides it. While
 * started, it observes the risk rating manager. onStart registers the fragment as an observer and
 * runs one update straight away, and onStop unregisters it. Each update moves to the UI thread and
 * clears the manager's risk-changed flag if it is set. updateVisibility and hideBanner let other
 * code show or hide the banner, and they act only while an activity is attached.
 */
package com.zenrivio.riskrating;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.Observable;
import java.util.Observer;

public class RiskLevelFragment extends BannerFragment implements Observer {


    private Context mContext;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.mContext = context;
        // The title is fixed to the safe-risk string, and the closeable flag is turned off.
        mAttrTitle = context.getText(R.string.riskbanner_safe_title);
        closeable = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        // The close icon is made visible and given the white close image. A tap hides the banner
        // through setHidden(true) and does not remove the fragment.
        ImageView mClose = view.findViewById(R.id.close);
        mClose.setVisibility(View.VISIBLE);
        mClose.setImageResource(R.drawable.ic_close_white);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHidden(true);
            }
        });

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        RiskRatingManager.getInstance(getActivity()).addObserver(this);
        // Calling update with null arguments handles any risk change recorded while the fragment
        // was stopped. update ignores both arguments.
        update(null,null);
    }

    @Override
    public void onStop(){
        super.onStop();
        // This pairs with the registration in onStart, so the manager holds no observer reference
        // to a stopped fragment.
        RiskRatingManager.getInstance(getActivity()).deleteObserver(this);
    }

    /**
     * Copies the stored banner-hidden setting onto the banner: true hides it and false shows it.
     * Nothing changes while getActivity returns null.
     */
    public void updateVisibility(){

        Context context = getActivity();
        boolean bannerhidden = SettingsStore.getInstance(context).isRiskBannerHidden();

        if (context != null) {
            if (bannerhidden) {
                setHidden(true);
            } else {
                setHidden(false);
            }
        }
    }

    public void hideBanner() {

        if (getActivity() != null) {
            setHidden(true);
        }
    }

    @Override
    public void update(final Observable o, final Object arg) {
        // getActivity is null once the fragment is detached, and then the notification is dropped.
        final Activity activity = getActivity();

        if (activity != null) {
            // Observable calls its observers on the thread that notifies, so the flag check is
            // moved to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final RiskRatingManager rrm = RiskRatingManager.getInstance(activity);
                    // A set flag is consumed by clearing it, so each recorded change is handled
                    // once.
                    if (rrm.isRiskChanged()) {
                        final RiskLevel riskrating = RiskLevel.Safe;
                        rrm.clearRiskChanged();
                    }
                }
            });
        }

    }
}
