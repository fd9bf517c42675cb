/*
 * Shows a notice screen. Tapping its primary button records acceptance and moves on to the
 * registration fragment.
 */
package com.zenrivio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.quavevex.suite.R;

public class MDNNoticeFragment extends BaseMDNCollectionFragment {

    public static MDNNoticeFragment newInstance(){
        return new MDNNoticeFragment();
    }

    @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mdn_notice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.primary_button).setOnClickListener(primaryButtonListener);
    }

    private View.OnClickListener primaryButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acceptance is saved before the screen changes, so it persists even if the
            // registration step is later abandoned.
            VerizonSettings.getInstance(getActivity()).setMdnNoticeAccepted(true);
            showFragment(new MDNRegisterFragment(), false);
        }
    };

}
