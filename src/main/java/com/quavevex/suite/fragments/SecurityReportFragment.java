/*
 * Shows the security report pane with a button that opens the slider activity. The button is
 * visible only when a report is available and the license type is 2. onInitializeAttributes
 * chooses the layout and stores the context that the license check reads later.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

public class SecurityReportFragment extends SubPaneFragment implements View.OnClickListener {

    private Context context;

    public SecurityReportFragment() {
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Kept because shouldShowMainMenuButton reads the license type through it.
        this.context = context;
        mAttrName = context.getString(R.string.feature_ar);
        mAttrFeature = context.getString(R.string.feature_ar);
        mAttrLayout = R.layout.security_report;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupMainMenuButton(view);
    }

    public void setupMainMenuButton(View layout) {
        Button main_Menu_Btn = layout.findViewById(R.id.btn_to_main_menu);
        // Layouts without this button skip the visibility and click setup entirely.
        if (main_Menu_Btn == null) return;
        int mainMenuBtnVis = shouldShowMainMenuButton() ? View.VISIBLE : View.GONE;
        main_Menu_Btn.setVisibility(mainMenuBtnVis);
        main_Menu_Btn.setOnClickListener(this);
    }

    protected boolean shouldShowMainMenuButton(){
        // Show the button only if a report is available and the license type is 2.
        if(!SettingsStore.getInstance(getActivity()).isReportAvailable()){
            return false;
        }
        // This uses the context captured in onInitializeAttributes, so that method must have run
        // before the view is set up.
        return ConfigManager.getInstance(context.getApplicationContext()).getLicenseTypeSafe() == 2;
    }

    @Override
    public void onClick(View v) {
        Intent goToMainActivity = new Intent(getActivity(), com.alvavo.cdc.ui.CDCSliderActivity.class);
        // setFlags replaces any existing flags before CLEAR_TOP is added, so an existing slider
        // activity is brought forward and the activities above it are cleared.
        goToMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        goToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToMainActivity);
    }
}
