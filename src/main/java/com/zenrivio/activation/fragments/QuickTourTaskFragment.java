/*
 * Runs as a step in a task sequence and decides whether to launch the MLS quick tour before the
 * step finishes. It first waits, for a bounded time, for any registration status update to settle.
 * The tour is considered only when forced registration is on and MLS is in use, and is launched
 * only when no branding serial key and no install id exist. When the tour is launched, the task
 * finishes in onActivityResult; otherwise execute finishes it at once.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.MlsHelper;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourTaskFragment extends TaskFragment {
    
    @Override
    public void execute() {
        boolean showMlsQuickTour = false;
        if(SettingsStore.getInstance(getActivity()).isRegistrationStatusUpdating()){
            int count = 0;
            // count is incremented before the check, so at most 14 sleeps of 300 ms run, about 4.2
            // seconds, before continuing. Interruptions are swallowed and the loop simply polls
            // again.
            while(SettingsStore.getInstance(getActivity()).isRegistrationStatusUpdating()){
               // if registration status is updating, wait at most 14 * 300 ms
                if(++count >= 15) break;
                try{
                    Thread.sleep(300);
                } catch (Exception e){
                    
                }
                
            }
        }
        ConfigManager cm = ConfigManager.getInstance(getActivity());
        if(cm != null){
            // Forced registration seeds the flag; it is then cleared unless the tour is actually
            // launched below.
            showMlsQuickTour = cm.getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
        } 
        if(showMlsQuickTour && MlsHelper.shouldUseMls(getActivity())){
            showMlsQuickTour = false;
            String oemSerialKey = ((ConfigFile)new ConfigStorage(getActivity()).getStorage("branding.referrer"))
            .getString("sk", "");
            String activationInstallId = SettingsStore.getInstance(getActivity()).getInstallId();
            if(Logger.isLoggable("QuickTourTaskFragment", 3)){
                Logger.debug("QuickTourTaskFragment", "MLS, activationInstallID = "+activationInstallId+", serialKey set = "+!TextUtils.isEmpty(oemSerialKey.trim()));
            }
            // Keys made only of whitespace count as empty because both values are trimmed first.
            if(TextUtils.isEmpty(oemSerialKey.trim()) 
                    && TextUtils.isEmpty(activationInstallId.trim())){
                //show MLS quick tour
                showMlsQuickTour = true;
                Logger.debug("QuickTourTaskFragment", "MLS, showing MLS quick tour...");
                // Records that the tour was shown before launching it, with the same extra name
                // that the banner sets to 3.
                SettingsStore.getInstance(getActivity()).setMlsQuickTourShown(true);
                Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntentObj(getActivity());
                intent.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 5051);
            }
        }
        // Exactly one finishTask call happens: here, or in onActivityResult for request 5051.
        if(showMlsQuickTour == false){
            finishTask();
        }
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5051) {
            finishTask();
        }
    }
}
