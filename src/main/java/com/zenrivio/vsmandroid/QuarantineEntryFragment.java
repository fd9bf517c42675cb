/*
 * Shows a quarantine entry item that hides itself unless the quarantine service exists, the
 * fragment has an activity and at least one item is quarantined. The service is looked up in
 * onCreate and registered as a change observer from onStart to onStop. Each content change or
 * resume recomputes visibility through isFeatureVisible and setHidden. Its attributes name
 * QuarantineListFragment as the fragment to open.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.vsm.resources.R;
import app.manager.QuarantineManager2;
import com.zenrivio.vsm.sdk.SdkManager;

public class QuarantineEntryFragment extends FeatureFragment implements ChangeObserver {
    /**
     * Stays null when the service lookup yields nothing, and every later use checks for that
     * before touching it.
     */
    private QuarantineManager2 quarantineMgr = null;

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.fragment.toolkit.FeatureFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the "sdk:QuarantineMgr" service is a QuarantineManager2; a null result
        // leaves the entry hidden for the fragment's lifetime.
        quarantineMgr = (QuarantineManager2) SdkManager.getInstance(getActivity())
                .getService("sdk:QuarantineMgr");
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.fragment.toolkit.FeatureFragment#onInitializeAttributes(android
     * .content.Context)
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_vsm);
        mAttrIcon = R.drawable.vsm_quarantine;
        mAttrDisabledIcon = R.drawable.vsm_quarantine_disabled;
        mAttrTitle = context.getText(R.string.vsm_str_quarantined_entry_title);
        mAttrSummary = context
                .getText(R.string.vsm_str_quarantined_entry_desc);
        // The target fragment is given as a class-name string, so renaming QuarantineListFragment
        // requires changing this literal too.
        mAttrFragmentClass = "com.zenrivio.vsmandroid.QuarantineListFragment";
        mAttrFragmentContainerView = R.id.subPane;
        mAttrFragmentStack = "VSMStack";
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#onLicenseChanged()
     */
    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        // The runnable re-reads the activity and root view when it runs, since the fragment may
        // have been detached or lost its view by then.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                View rootView = getView();

                if (activity != null && rootView != null) {
                    TextView summaryLabel = rootView.findViewById(R.id.summary);

                    summaryLabel.setText(mAttrSummary);
                    // Zero resource ids remove any compound drawables from the summary label.
                    summaryLabel.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, 0, 0);
                }
            }
        });
    }
    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        if (quarantineMgr != null) {
            // Paired with the removal in onStop, so change callbacks arrive only while the
            // fragment is started.
            quarantineMgr.addChangeObserver(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#onResume()
     */

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes visibility on each resume, catching count changes made while no observer was
        // registered.
        onContentChanged();
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        if (quarantineMgr != null) {
            quarantineMgr.removeChangeObserver(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#isFeatureVisible()
     */
    @Override
    protected boolean isFeatureVisible() {
        if (super.isFeatureVisible()) {
            if (quarantineMgr == null) {
                return false;
            }
            
            // For example, with the base visible and the manager reporting 0 quarantined items,
            // this returns false and onContentChanged hides the entry.
            return getActivity() == null ? false : 
                quarantineMgr.getQuarantinedCount() > 0;
        }
        
        return false;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zenrivio.utils.ChangeObserver#onContentChanged()
     */

    @Override
    public void onContentChanged() {
        setHidden(!isFeatureVisible());
    }

}
