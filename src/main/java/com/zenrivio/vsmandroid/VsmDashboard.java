/*
 * Dashboard card for the threat feature. It shows a one-line summary of how many threats
 * ThreatManager holds. On a click or a D-pad center release it opens the infection alert screen,
 * or the payment screen when the vsm feature is not licensed. The manager is fetched in
 * onActivityCreated and listened to only between onResume and onPause. Threat additions and
 * removals and license changes all run mRefreshRunnable on the UI thread, which re-applies
 * visibility and rewrites the summary.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public class VsmDashboard extends FeatureFragment implements View.OnClickListener,
        ThreatManager.ThreatEventListener {

	private View mView;
	private TextView mThreatSummary;

	/**
	 * Set in onActivityCreated; callbacks that arrive before that skip the refresh.
	 */
	private Activity mActivity = null;
	private ThreatManager mThreatMgr = null;

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		SdkManager sdk = SdkManager.getInstance(mActivity.getApplicationContext());
		mThreatMgr = (ThreatManager) sdk.get("sdk:ThreatMgr");
	}

	@Override
	protected void onInitializeAttributes(Context aContext) {
		super.onInitializeAttributes(aContext);
		mAttrName = "vsm";
		mAttrFeature = aContext.getString(R.string.feature_vsm_mainpage);
		mAttrLayout = R.layout.dashboard_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mView = view;
		// The base view may be null, in which case no summary view or click handler is set and
		// null is returned.
		if (mView != null) {
			mThreatSummary = mView.findViewById(R.id.threat_summary);
			mView.setOnClickListener(new View.OnClickListener() {

				@Override
	            public void onClick(View v) {
					// Starts from the InfectionAlert screen and swaps in the payment intent when
					// the vsm feature is not enabled; onKey makes the same choice but builds the
					// alert intent from an action string.
					Intent intent = IntentFactory.createIntent(getActivity(), InfectionAlert.class);
					LicenseManager mgr = new LicenseManager(getActivity());
					if(!mgr.isFeatureEnabled("vsm")) {
						intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntentObj(getActivity().getApplicationContext());
					}
					getActivity().startActivity(intent);
                }
			});
		}
		return mView;
	}

	@Override
    public void onResume() {
		super.onResume();
		if (mActivity != null) {
			// The summary is redrawn from the current count first. Then the listener is
			// registered, and a manager refresh is posted to the background executor's handler;
			// any later threat events redraw again through the listener.
			mActivity.runOnUiThread(mRefreshRunnable);
		}
        if (mThreatMgr != null) {
            mThreatMgr.registerListener(this);
        }
        if (mThreatMgr != null) {
            BackgroundExecutor.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mThreatMgr.refresh();
                }
            });
        }
	}

	@Override
    public void onPause() {
		super.onPause();
        if (mThreatMgr != null) {
            mThreatMgr.unregisterListener(this);
        }
	}

	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshVisibility();
		}
	};

	private void refreshVisibility() {
		// Without an activity nothing is touched, which also keeps getSummaryText from calling
		// getApplicationContext on a null activity.
		if (getActivity() != null) {
			boolean hidden = isDashboardHidden();
			// isDashboardHidden returns false, so this only ever un-hides a hidden card.
			if(hidden != isHidden()) {
				setHidden(hidden);
			}
			updateThreatSummary();
		}
	}

	private void updateThreatSummary() {
		if (mThreatSummary != null) {
			mThreatSummary.setText(getSummaryText());
		}
	}

	private boolean isDashboardHidden() {
		return false;
	}

	private boolean hasThreats() {
        return mThreatMgr != null && mThreatMgr.getThreatCount() > 0;
	}

    private int getThreatCount() {
        if (mThreatMgr != null) {
            return mThreatMgr.getThreatCount();
        }
        return 0;
    }

	private String getSummaryText() {
		Context context = getActivity().getApplicationContext();
		// A count of 1 selects the singular string, and a count of 3 fills the plural string with
		// "3". Zero, or a missing manager, gives the no-threats text.
		if (hasThreats()) {
			if (getThreatCount() == 1) {
				return context.getString(R.string.vsm_str_detected_one_threat);
			}

			return context.getString(R.string.vsm_str_detected_threats,
			        Integer.toString(getThreatCount()));
		}

		return context.getString(R.string.vsm_str_no_threats_found);
	}

	@Override
    public void onLicenseChanged() {
	    if (mActivity != null) {
	    	mActivity.runOnUiThread(mRefreshRunnable);
	    }
    }

    @Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only the release of the D-pad center key is consumed; its press and every other key
		// return false.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
		        && KeyEvent.ACTION_UP == event.getAction()) {
			Intent intent = IntentFactory.createIntent(getActivity(), "mcafee.intent.action.InfectionAlert");
			LicenseManager mgr = new LicenseManager(getActivity());
			if(!mgr.isFeatureEnabled("vsm")) {
				intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntentObj(getActivity().getApplicationContext());
			}
			getActivity().startActivity(intent);
			return true;
		}

		return false;
	}

    @Override
    public void onThreatAdded(Threat threat) {
	    // Each of these callbacks hands the redraw to runOnUiThread rather than touching views
	    // directly.
	    if (mActivity != null) {
	    	mActivity.runOnUiThread(mRefreshRunnable);
	    }
    }

	@Override
	public void onThreatReplaced(Threat oldThreat, Threat newThreat) {
	}

	@Override
	public void onThreatRemoved(Threat threat) {
	    if (mActivity != null) {
	    	mActivity.runOnUiThread(mRefreshRunnable);
	    }
	}

	@Override
    public List<String> getMonitoredTypes() {
	    return null;
    }
}
