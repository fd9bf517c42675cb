package com.zenrivio.verizon.web;

import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.verizon.license.AccountInfoChecker;
import com.zenrivio.verizon.models.AccountInfoResponse;
import com.zenrivio.verizon.settings.VerizonSettings;

import org.json.JSONObject;

/**
 * Asks the carrier backend ("accountinfo") about the account of the stored phone number, off the
 * UI thread, keeps whether its Safe Wi-Fi devices are all in use, and tells the listener.
 */
public class AccountInfoSync {
    private AccountInfoChecker mListener;
    private volatile boolean mSyncInProgress;

    public void setCallback(AccountInfoChecker listener) {
        mListener = listener;
    }

    /** True from execute until the listener has been told the answer. */
    public boolean isSyncInProgress() {
        return mSyncInProgress;
    }

    public void execute(final Object src) {
        final AccountInfoChecker listener = mListener;
        final Context context = listener.getContext();
        mSyncInProgress = true;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AccountInfoResponse response = new AccountInfoResponse();
                try {
                    JSONObject answer = BackendConnection.post(context, "accountinfo",
                            new JSONObject().put("mdn", VerizonSettings.getInstance(context).getMdn()));
                    response.setResponseCode(answer.optInt("code", -1));
                    response.setResponseDescription(answer.optString("desc", null));
                    response.setTransactionSuccessful(response.getResponseCode() == 0);
                    response.setVpnLimitReached(answer.optBoolean("vpnLimitReached", false));
                } catch (Exception e) {
                    response.setResponseDescription(e.toString());
                }
                if (response.isTransactionSuccessful()) {
                    VerizonSettings.getInstance(context).setVpnLimitReached(response.isVpnLimitReached());
                    listener.onSuccess(src, response);
                } else {
                    listener.onFailure(src, response);
                }
                mSyncInProgress = false;
            }
        });
    }
}
