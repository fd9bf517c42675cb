/*
 * Shows the closing bar of the tutorial with one button to the main menu. Clicking it clears the
 * registration-required flag, opens the dashboard action with FLAG_ACTIVITY_CLEAR_TOP, and
 * finishes the host activity.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;

/**
* This is class to present main menu button
*/
public class TutorialBottomFragment extends ActionFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_bottom, container, false);
        
        // The background level is set only when the inflated layout actually has a background
        // drawable.
        Drawable bg = view.getBackground();
        if (bg != null) {
        	bg.setLevel(2);
        }
        View button = view.findViewById(R.id.ButtonGoToMainMenu);
        // The click handler is attached only if the layout contains the main-menu button.
        if (button != null) {
        	button.setOnClickListener(this);
        }
        return view;
	}

	@Override
	public void onClick(View v) {
        // The flag is cleared before the dashboard starts and before the host activity finishes.
        RegistrationStorage.getInstance(getActivity()).setRegistrationRequired(false);
        
        startActivity(IntentFactory.createIntent(
				getActivity().getApplicationContext(),
				"mcafee.vzwmms.intent.action.dashboard").setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
        getActivity().finish();
	}

};
