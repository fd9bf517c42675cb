package com.renratro.android.common.ui.v1.task.splash;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.app.settings.AppSettings;

/**
 * The launch screen's background check: which kind of user starts the program. The result goes to
 * the callback on the main thread.
 */
public class SplashTaskBase extends AsyncTask<Void, Void, SplashResult>
{
    protected final Context context;
    private final SplashCallback callback;

    public SplashTaskBase(Context context, SplashCallback callback)
    {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected SplashResult doInBackground(Void... params)
    {
        return checkUser();
    }

    /** Provisioned: logged in; otherwise a returning or a new user, as the settings say. */
    protected SplashResult checkUser()
    {
        AppSettings settings = AppSettings.getInstance(context);
        if (settings.isProvisioned())
        {
            return SplashResult.LOGGED_IN;
        }
        return settings.isExistingUser() ? SplashResult.RETURN_USER : SplashResult.NEW_USER;
    }

    /** An ERROR result with the server's description ("" for none: the user may retry). */
    protected static SplashResult error(String description)
    {
        return SplashResult.ERROR.withDescription(description);
    }

    @Override
    protected void onPostExecute(SplashResult result)
    {
        callback.onSplashResult(result);
    }
}
