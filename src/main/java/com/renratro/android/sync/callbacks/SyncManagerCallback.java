package com.renratro.android.sync.callbacks;

import android.app.Service;

import com.renratro.android.sync.models.SyncDirection;

/**
 * What a bound screen is told of the sync: its state and stage, progress, end and errors.
 */
public abstract class SyncManagerCallback
{
    /** The stage of a sync: contacts, photos or videos. */
    public enum SyncState
    {
        Contact_Sync, Photos_Sync, Videos_Sync
    }

    /** The step within a state. */
    public enum SyncStage
    {
        Prepare, Transfer
    }

    /** What a progress update counts. */
    public enum ProgressType
    {
        Reset, Store, Transfer, End
    }

    private SyncState currentState;
    private SyncStage currentStage;

    public SyncState getCurrentState()
    {
        return currentState;
    }

    public SyncStage getCurrentStage()
    {
        return currentStage;
    }

    public void onStageChanged(SyncState state, SyncStage stage)
    {
        currentState = state;
        currentStage = stage;
    }

    public abstract void onServiceConnected(Service service);

    public abstract void onStateChanged(SyncState state);

    public abstract void onStatusChanged(SyncState state, String status);

    public abstract void onFileResumable(boolean resumable);

    public abstract void onProgressUpdate(SyncState state, ProgressType type, int countComplete, int total);

    public abstract void onCountChanged(int count, int total);

    public abstract void onProgressBarUpdate(SyncState state, int count, int total);

    public abstract void onProgressBarVisibility(SyncState state, int visibility);

    public abstract void onTimeRemaining(String timeRemaining);

    public abstract void onSyncSuccess(SyncDirection intendedSyncDirection);

    /** The sync's end as a screen of its own handles it. */
    public void onComplete(SyncDirection direction)
    {
    }

    public abstract void onSyncIdle();

    public abstract void onTaskCancelled();

    public abstract void onNetworkSettingsError(String errorMessage);

    public abstract void onNetworkRoamingError();

    public abstract void onNetworkFailure(boolean isClosing);

    public abstract void onSyncFailed(String failMessage, int statusCode);

    public abstract void onAirplaneMode();

    public abstract void onLoginFailed();

    public abstract void onLowBattery(int batteryLevel);

    public abstract void onStorageLimitReached();

    public abstract void onPhoneStorageLimitReached();

    public abstract void onSdCardUnavailable();

    public void onFileNotFound(String fileName)
    {
    }

    public void onSystemUnavailable()
    {
    }

    public abstract void onApplicationError();
}
