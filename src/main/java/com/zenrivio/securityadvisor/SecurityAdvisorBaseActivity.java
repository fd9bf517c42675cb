/*
 * Lets a screen fetch an access token without blocking the main thread. requestToken shows a
 * non-cancellable progress dialog, asks IdentityNetwork for the token on a background thread, then
 * calls onTokenFetched or onTokenFetchFailed back on the main thread. requestToken never dismisses
 * the dialog itself; a subclass has to call hideProgress.
 */
package com.zenrivio.securityadvisor;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.identity.data.network.IdentityNetwork;

/**
 * Base of the security advisor screens: fetches the user's token (from the token service the
 * identity features use) off the main thread and hands it back on it.
 */
public abstract class SecurityAdvisorBaseActivity extends AppCompatActivity {
    /**
     * Created on the first request and then reused, so repeated requests show the same dialog.
     */
    private ProgressDialog progressDialog;

    public abstract void onTokenFetched(String token);

    public abstract void onTokenFetchFailed();

    @SuppressWarnings("deprecation")
    protected void requestToken() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = IdentityNetwork.INSTANCE.accessToken(getApplicationContext());
                } catch (Exception e) {
                    // Any exception counts as no token, so the request ends in onTokenFetchFailed
                    // instead of failing on the background thread.
                    token = null;
                }
                final String fetched = token;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty string is treated the same as a missing token.
                        if (fetched == null || fetched.isEmpty()) {
                            onTokenFetchFailed();
                        } else {
                            onTokenFetched(fetched);
                        }
                    }
                });
            }
        });
    }

    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
