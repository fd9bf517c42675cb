/*
 * Base for screens that collect an MDN and return it to the hosting activity. Subclasses swap
 * fragments into main_content, show a progress dialog or a fixed-layout alert, and then call
 * finishWithMdn or finishWithoutMdn. Either call stores the number without its country code in
 * VerizonSettings and finishes the activity with RESULT_OK. getCountryCode decides how many
 * leading characters are stripped.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.utils.MdnFeatureHelper;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.quavevex.suite.R;

import java.util.Locale;

public abstract class BaseMDNCollectionFragment extends BaseFragment {
    
    private IdentityProgressDialog progressDialog;
    protected MdnFeatureHelper collectionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created in onCreate, so collectionHelper is null for any subclass code
        // that runs before this point.
        collectionHelper = new MdnFeatureHelper(getActivity());
    }

    protected void showFragment(Fragment frg, boolean addToBackStack){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.main_content, frg);
        // With a back stack entry, Back returns to the replaced fragment instead of leaving the
        // activity.
        if(addToBackStack){
            fragmentTransaction.addToBackStack(null);
        }
        
        fragmentTransaction.commit();
    }

    protected void showFragment(Fragment frg){
        showFragment(frg, true);
    }

    protected void showProgress(String message){
        // The dialog is built only once. The message passed on later calls is ignored, and the
        // first message keeps showing.
        if(progressDialog == null){
            progressDialog = new IdentityProgressDialog(getActivity(), message);
        }
        progressDialog.show();
    }

    protected void hideProgress(){
        // Does nothing when no dialog was ever created or when it is already hidden.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    protected void showErrorDialog() {
        showAlertDialog(getString(R.string.app_name), getString(R.string.something_went_wrong), getString(R.string.ok), new DialogButtonListener());
    }

    protected void showAlertDialog(String title, String body, String button, DialogButtonListener listener) {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// remove default title
        // The dialog is not cancelable, so only its button, through the listener, closes it.
        alertDialog.setCancelable(false);
        alertDialog.setContentView(R.layout.layout_mdn_collect_dialogs);

        TextView titleTextView = alertDialog.findViewById(R.id.alert_title);
        TextView messageTextView = alertDialog.findViewById(R.id.message);
        TextView buttonTextView = alertDialog.findViewById(R.id.button1);
        titleTextView.setText(title);
        messageTextView.setText(body);
        buttonTextView.setText(button);

        // The listener needs the dialog reference so that its click handler can dismiss it.
        listener.setDialog(alertDialog);
        buttonTextView.setOnClickListener(listener);
        alertDialog.show();

        // The size is set after show(). The window takes 90% of the screen width, for example 972
        // px on a 1080 px wide display, and its height wraps the content.
        Window window = alertDialog.getWindow();

        int width = getResources().getDisplayMetrics().widthPixels;
        window.setLayout((int) (0.9 * width), LayoutParams.WRAP_CONTENT);
    }

    protected void finishWithMdn(String collectedMDN) {
        final VerizonSettings verizonSettings = VerizonSettings.getInstance(getActivity());
        
        // Drops as many leading characters as the country code has: with code "1", "12345678901"
        // becomes "2345678901". Null or empty input stores an empty string.
        String strippedMDN = TextUtils.isEmpty(collectedMDN) ? "" : collectedMDN.substring(getCountryCode().length());
        verizonSettings.setMdn(strippedMDN);
        
        Intent intent = new Intent();
        // The result extra keeps the number as given, prefix included, and is null when
        // finishWithoutMdn is used.
        intent.putExtra("key_collected_mdn", collectedMDN);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    protected void finishWithoutMdn(){
        finishWithMdn(null);
    }
    
    protected String getCountryCode(){
        // Returns "1" unless the debuglog_enabled debug setting is on and the default locale's
        // country is not US; in that case it returns "91".
        boolean debugEnabled = DebugSettings.getBoolean(getActivity(), "debuglog_enabled", false);
        String countryCode = Locale.getDefault().getCountry();

        if(Logger.isLoggable("BaseMDNCollectionFragment", 3)) {
            Logger.debug("BaseMDNCollectionFragment", countryCode);
        }

        if (debugEnabled) {
            if (countryCode.equals("US")) {
                return "1";
            }

            return "91";
        }
        return "1";
    }
    /**
     * Dismisses the dialog passed to setDialog when the view it listens to is clicked. Subclasses
     * can override onClick to add behaviour.
     */
    public static class DialogButtonListener implements View.OnClickListener {
        private Dialog dialog;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dismissDialog();
        }

        public void dismissDialog() {
            // Does nothing if setDialog was never called.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
