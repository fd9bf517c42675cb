/*
 * Advances a stored promo display state once per run, using counters in DataStorage and limits
 * from ConfigManager. checkMlsPromoState reads the display state, session count and shown-display
 * count. A closed state 5 may first reopen as 4 after a version upgrade or a forced-registration
 * fresh install. Then, while the user is neither suppressed nor dismissed and displays remain, it
 * updates the session count and moves the state by its thresholds; otherwise it forces state 5.
 * The state is always written back before notifyFinished, and the config and state managers come
 * through overridable getters.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.utils.Version;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.mls.MlsStateManager;

public class MLSPromoCheckFragment extends TaskFragment {

    private final String logTag = MLSPromoCheckFragment.class.getSimpleName();

    @Override
    public void runTask() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            checkMlsPromoState(activity);
        }
    }

    public void checkMlsPromoState(Context context) {
        int   mlsDisplayState;
        int   mlsAppStartedCount;
        int   mlsDisplayCount;
        int   mlsPromoDisplayCount;
        boolean isDismissed ;
        ConfigManager configManager = getConfigManager(context);
        MlsStateManager mlsStateManager = getMlsStateManager();
        boolean isSuppressed = mlsStateManager.isSuppressed(context);
        DataStorage dataStorage = DataStorage.getInstance(context);
        mlsDisplayState = dataStorage.getMlsDisplayState();
        mlsAppStartedCount = dataStorage.getMlsSessionCount();
        // getPromoLicenseType is used as the most promo displays allowed; 0 or less sends every
        // run to state 5 below.
        mlsDisplayCount = configManager.getPromoLicenseType();
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "mlsDisplayCount  = " + mlsDisplayCount);
        }

        isDismissed = mlsStateManager.isDismissed(context);
        mlsPromoDisplayCount = dataStorage.getMlsPromoDisplayCount();
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "mlsPromoDisplayCount  = " + mlsPromoDisplayCount);
        }

        // A closed promo (state 5) can reopen as state 4 while displays remain. This happens when
        // the stored old version compares lower than the current one, or under forced
        // registration with no stored old version.
        if (mlsPromoDisplayCount < mlsDisplayCount) {

            if (mlsDisplayState == 5) {
                String mcafeeVersion = dataStorage.getOldVersion();
                String currentMcafeeVersion = mlsStateManager.getCurrentVersion(context);
                Version oldVersion = new Version(mcafeeVersion);
                Version currentVersion = new Version(currentMcafeeVersion);
                boolean forceRegistration = configManager.getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, "Old Version " + oldVersion + " Current Version = " + currentVersion);
                }
                if (!TextUtils.isEmpty(mcafeeVersion)
                        && !TextUtils.isEmpty(currentMcafeeVersion)
                        && (oldVersion.compareTo(currentVersion) < 0)) {
                    //Upgrade case.
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.d(logTag, "Upgrade handling");
                    }
                    mlsDisplayState = 4;
                } else if (forceRegistration && TextUtils.isEmpty(mcafeeVersion)) {
                    //Force Reg fresh install case
                    mlsDisplayState = 4;
                }

            }
        }

        // All five conditions must hold for the state to advance; failing any one forces state 5,
        // and the session count is then left unsaved.
        if (!isSuppressed && !isDismissed && mlsDisplayState != 5 && mlsDisplayCount > 0
                && mlsPromoDisplayCount < mlsDisplayCount) {
            // The second config value is the session count that moves state 0 to 1, and the third
            // is the count that moves state 3 to 4.
            int mlsFirstCount = configManager.getPromoSecondValue();
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "mlsFirstCount  = " + mlsFirstCount);
            }

            int mlsTriggerDiff = configManager.getPromoThirdValue();
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "mlsTriggerDiff  = " + mlsTriggerDiff);
            }
            if (mlsDisplayState == 0) {
                String mcafeeVersion = dataStorage.getOldVersion();
                String currentMcafeeVersion = mlsStateManager.getCurrentVersion(context);
                Version oldVersion = new Version(mcafeeVersion);
                Version currentVersion = new Version(currentMcafeeVersion);
                // && binds tighter than ||, so either the whole upgrade check or the session
                // threshold is enough. For example, with mlsFirstCount 3 and a stored count of 2,
                // 2 + 1 >= 3 moves the state to 1 and the count to 3.
                if (!TextUtils.isEmpty(mcafeeVersion)
                        && !TextUtils.isEmpty(currentMcafeeVersion)
                        && (oldVersion.compareTo(currentVersion) < 0)
                        || mlsAppStartedCount + 1 >= mlsFirstCount) {
                    mlsDisplayState = 1;
                }
                mlsAppStartedCount++;
            } else if (mlsDisplayState == 3) {
                mlsAppStartedCount++;
                if (mlsAppStartedCount >= mlsTriggerDiff) {
                    mlsDisplayState = 4;
                }
            } else if (mlsDisplayState == 2) {
                // Moving from 2 to 3 is where a display is counted in DataStorage; the display
                // count is saved right away, apart from the session count saved below.
                mlsPromoDisplayCount++;
                dataStorage.setMlsPromoDisplayCount(mlsPromoDisplayCount);
                mlsDisplayState = 3;
                // the session count starts over at 1 for this state
                mlsAppStartedCount = 1;
            } else {
                // States 1 and 4, including a 4 reopened above, only count sessions.
                mlsAppStartedCount++;
            }
            dataStorage.setMlsSessionCount(mlsAppStartedCount);
        } else {
            mlsDisplayState = 5;
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "mlsDisplayState  = " + mlsDisplayState);
        }

        // The state is written even when unchanged, and notifyFinished is called only after the
        // write.
        dataStorage.setMlsDisplayState(mlsDisplayState);
        notifyFinished();
    }

    public MlsStateManager getMlsStateManager() {
        return MlsStateManager.getInstance();
    }

    public ConfigManager getConfigManager(Context context) {
        return ConfigManager.getInstance(context);
    }
}
