/*
 * Shows either the security report or the scan history fragment in the activity's subPane
 * container, choosing from launch-intent extras, and closes itself once created if registration is
 * not valid or an upgrade EULA has not been accepted. onCreate routes to one of two private
 * helpers, and each one replaces the container's fragment. The security-report path can also stack
 * the history fragment on top. onPostCreate runs the registration and EULA check after the
 * fragment transaction has already been committed.
 */
package com.zenrivio.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.BaseActivity2;
import com.zenrivio.fragments.VZWLogFragment;
import com.zenrivio.fragments.VZWSecurityReportFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;

public class VZWActivityReportActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Launch the scan history directly if requested, else the Security
		// Report Fragment
		if (getIntent() != null && getIntent().hasExtra("key_launch_history")
				&& getIntent().getBooleanExtra("key_launch_history", false))
			showScanHistoryFragment();
		else // Launch the SRF
			showSecurityReportFragment();
	}

	private void showSecurityReportFragment() {
		// Launch the Security Report Fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(com.zenrivio.mms.resources.R.id.subPane,
				new VZWSecurityReportFragment());
		transaction.commit();

		// Check if Scan History screen has to be launched or not
		Intent intent = getIntent();
		// A "scanhistory" value, compared ignoring case, pushes the log fragment over the report
		// that was just committed.
		if (intent.hasExtra("FRAG_TO_LAUNCH")) {
			String targetView = intent
					.getStringExtra("FRAG_TO_LAUNCH");

			if ((targetView != null)
					&& (targetView.equalsIgnoreCase("scanhistory"))) {
				// Launch the Scan History Fragment on top
				FragmentManager _fragmentManager = getSupportFragmentManager();
				FragmentTransaction _transaction = _fragmentManager.beginTransaction();
				_transaction.replace(com.quavevex.suite.R.id.subPane,
						new VZWLogFragment());
				// Adding to the back stack lets Back pop the history fragment and reveal the
				// security report, rather than leaving the activity.
				_transaction.addToBackStack(null);
				_transaction.commit();
			}
		}

	}

	private void showScanHistoryFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(com.zenrivio.mms.resources.R.id.subPane,
				new VZWLogFragment());
		transaction.commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Defaults to accepted, so the stored EULA flag only counts for the single package name
		// checked below.
		boolean bIsUpgradeEULAAccepted = true;
		RegistrationStorage regData = RegistrationStorage.getInstance(this);

		if ("com.renratro.android.verizon.vms".equals(this.getPackageName())) {
			ConfigFile config = null;
			config = (ConfigFile) new ConfigStorage(getApplicationContext())
					.getStorage("grace.period.cfg");
			bIsUpgradeEULAAccepted = config.getBoolean("upgrade_eula_accepted",
					false);
		}

		Logger.debug("ActivityReportActivity", "isUpgradeEULAAccepted : "
				+ bIsUpgradeEULAAccepted);

		// Either an invalid registration or an unaccepted upgrade EULA finishes the activity; a
		// null storage instance skips the check entirely.
		if ((regData != null)
				&& ((regData.isRegistrationValid() == false) || (bIsUpgradeEULAAccepted == false))) {
			finish();
		}
	}
}
