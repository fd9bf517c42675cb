/*
 * Full-screen step shown when a permission was denied with never ask again, so it can now only be
 * granted from the system settings. The primary button opens the app's details settings, and the
 * result returns through onActivityResult to the host callback. Button labels and the secondary
 * action depend on whether the terms have been accepted. Before acceptance the secondary button
 * aborts the whole flow; after acceptance it reports the permission as denied.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

public class HandleNeverAskPermissionAgainFragment extends PermissionFragment {

    private final static String logTag = HandleNeverAskPermissionAgainFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String handlePermissionDesc = getString(R.string.vz_consolidated_permission_needed_description);

        descriptionView.setText(handlePermissionDesc);
        primaryButton.setText(R.string.go_to_settings);
        primaryButton.setOnClickListener(this);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setOnClickListener(this);

        // Before the terms are accepted, the buttons read as accept-and-settings and disable
        // protection, which matches the abort path in onClick.
        if (!SettingsStore.getInstance(getActivity()).isTermsAccepted()) {
            secondaryButton.setText(R.string.disable_protection);
            primaryButton.setText(R.string.accept_and_settings);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The learn more link also routes here, because PermissionFragment registers this fragment
        // as the link's click listener.
        if (id == R.id.primary_button) {
            openAppSettings();
        } else if (id == R.id.secondary_button) {
            if (!SettingsStore.getInstance(getActivity()).isTermsAccepted()) {
                ((ConsolidatedPermissionsGuideActivity) getActivity()).abortPermissionFlow();
            } else {
                notifyPermissionCancelled();
            }
        } else if (id == R.id.learn_more) {
            ((ConsolidatedPermissionsGuideActivity) getActivity()).showLearnMore();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }
}
