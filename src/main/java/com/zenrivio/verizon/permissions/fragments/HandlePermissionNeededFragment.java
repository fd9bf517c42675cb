/*
 * Primer step shown before the permission request, built on the shared permission layout. The
 * primary button reports acceptance to the host callback. The secondary button aborts the flow
 * through the hosting ConsolidatedPermissionsGuideActivity, and the learn more link asks that
 * activity to show details. Before the terms are accepted, the primary button says accept and a
 * disable protection option appears; afterwards the primer description replaces the generic one.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

public class HandlePermissionNeededFragment extends PermissionFragment {

    private final static String logTag = HandlePermissionNeededFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String handlePermissionDesc = getString(R.string.vz_consolidated_permission_needed_description);
        String primerPermissionDesc = getString(R.string.vz_consolidated_permission_needed_primer_description);

        descriptionView.setText(handlePermissionDesc);
        primaryButton.setText(R.string.continuee);
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);

        if (!SettingsStore.getInstance(getActivity()).isTermsAccepted()) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.disable_protection);
            primaryButton.setText(R.string.accept);
        } else {
            // This setText overwrites the description set above, so after acceptance only the
            // primer text remains.
            descriptionView.setText(primerPermissionDesc);
            secondaryButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The learn more and secondary branches cast the host to
        // ConsolidatedPermissionsGuideActivity, so this fragment must live in that activity.
        int id = v.getId();

        if (id == R.id.primary_button) {
            notifyPermissionAccepted();
        } else if (id == R.id.learn_more) {
            Logger.debug(logTag, "learn_more");
            ((ConsolidatedPermissionsGuideActivity) getActivity()).showLearnMore();
        } else if (id == R.id.secondary_button) {
            ((ConsolidatedPermissionsGuideActivity) getActivity()).abortPermissionFlow();
        }
    }
}
