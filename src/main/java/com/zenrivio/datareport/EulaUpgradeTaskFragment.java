/*
 * Shows a non-cancelable loading dialog and, when the activity has a stored registration, loads
 * agreement URLs on a background thread and opens one through a view intent. The launching
 * intent's action picks the license agreement URL, and any other action picks the privacy policy.
 * Finishing goes through notifyFinished, which dismisses the dialog first.
 */
package com.zenrivio.datareport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.fragments.EulaUrls;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.monetization.resources.R;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.EulaScheduler;

public class EulaUpgradeTaskFragment extends TaskFragment {

	@Override
	public void startTask() {
        // Id 1 is the loading dialog built in onCreateDialog; it is shown before the checks
        // because each early exit calls notifyFinished, which dismisses it.
        showDialog(1);
        
        final Activity activity = getActivity();
        if(activity != null)
        {
            if (RegistrationStorage.getRegistration(activity) != null)
            {
                // The activity captured above is the one used for loading and opening the URL,
                // even if the fragment detaches meanwhile.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        showAgreement(activity);
                    }
                });
            }
            else
            {
                notifyFinished();
            }
        }
        else
        {
        	notifyFinished();
        }
    }

	@Override
	public void notifyFinished() {
        dismissDialog(1);
        super.notifyFinished();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Activity activity = getActivity();
		// With no activity there is no context for the dialog, so none is created.
		if(activity == null) return null;
        if (1 == id) {
            ProgressDialog mLoadingDialog = new ProgressDialog(activity);
            mLoadingDialog.setTitle(ProductConfig.getString(activity, "product_name"));
            mLoadingDialog.setMessage(activity.getString(R.string.loading));
            mLoadingDialog.setIndeterminate(false);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            return mLoadingDialog;
        }
        return super.onCreateDialog(id);
    }

	private void addListener(final EulaUrls eulaUrls) {
		try
		{
			Activity activity = getActivity();
			if(activity != null)
			{
				String url = null;
				Intent i = activity.getIntent();
				String action = i.getAction();
				// TextUtils.equals treats a null action as unequal, so an intent without an action
				// opens the privacy policy.
				if (TextUtils.equals(action,QuaveVexIntents.VIEW_LICENSE_AGREEMENT.toString()))
					url = eulaUrls.getLicenseAgreementUrl();
				else 
					url = eulaUrls.getPrivacyPolicyUrl();
	
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			}			
		} catch (Exception e) {
			Log.e("EulaUpgradeTaskFragment", "Could not open agreement URL", e);
		}

		// This sits outside the try, so a failed URL open still finishes the task.
		notifyFinished();
	}
	
	private void showAgreement(Context ctx) {
        EulaUrls eulaUrls = new EulaUrls(ctx);
        try {
			// A failed load is logged, and whatever URLs the object holds are used.
			eulaUrls.load(new EulaScheduler(ctx));
		} catch (Exception e) {
			Log.e("EulaUpgradeTaskFragment", "Could not load agreement URLs", e);
		}
        
        // This runs on the background thread, so startActivity and notifyFinished are called from
        // it too.
        addListener(eulaUrls);
	}
}
