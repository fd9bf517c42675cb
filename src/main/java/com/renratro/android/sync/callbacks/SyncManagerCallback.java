package com.renratro.android.sync.callbacks;

import com.renratro.android.sync.models.SyncDirection;

/**
 * What a bound screen is told of the sync's end.
 */
public interface SyncManagerCallback
{
    /** The stage of a sync: contacts, photos or videos. */
    enum SyncState
    {
        Contact_Sync, Photos_Sync, Videos_Sync
    }

    void onSyncSuccess(SyncDirection intendedSyncDirection);

    void onTaskCancelled();

    void onNetworkSettingsError(String errorMessage);

    void onNetworkFailure(boolean isClosing);

    void onSyncFailed(String failMessage, int statusCode);

    void onAirplaneMode();

    void onLogInFailed();

    void onStorageLimitReached();

    void onPhoneStorageLimitReached();

    void onSdCardNotAvailable();

    void onSystemUnavailable();

    void onApplicationError();
}
