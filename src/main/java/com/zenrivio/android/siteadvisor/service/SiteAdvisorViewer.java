/*
 * Invisible activity that handles links in the advisor's own scheme. It requires url and token
 * parameters and verifies the token against the whole link. On success it consumes the link, opens
 * the target in the configured browser and reports the visit on a background thread; otherwise it
 * shows a toast. Every path calls finish, and onResume finishes it again.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.gti.report.VisitedUrlReporter;
import com.zenrivio.android.gti.verify.TokenVerifier;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.salive.links.LinkHelper;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.app.MessageToast;

public class SiteAdvisorViewer
    extends Activity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent goes through the same handling as intents delivered later.
        this.onNewIntent(this.getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing on resume keeps the activity from ever staying on screen.
        this.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        final SiteAdvisor advisor = SiteAdvisor.getInstance(this);
        if (intent == null) {
            this.finish();
            return;
        }
        final Uri dataUri = intent.getData();
        if(dataUri == null){
            this.finish();
            return;
        }
        final String scheme = advisor.getScheme();
        // Without a scheme no link can match, so the activity closes.
        if (TextUtils.isEmpty(scheme)) {
            this.finish();
            return;
        }
        // For example, a scheme "x" gives the prefix "x:", so "x:open?url=..." passes and an http
        // link does not.
        final String prefix = scheme + ":";
        String url = intent.getData().toString();
        if (url == null || !url.startsWith(prefix)) {
            this.finish();
            return;
        }
        final String targetUrl = LinkHelper.getInstance(getApplicationContext()).getParameter(dataUri, "url");
        String hashAndSignature = LinkHelper.getInstance(getApplicationContext()).getParameter(dataUri, "token");
        if(TextUtils.isEmpty(targetUrl) || TextUtils.isEmpty(hashAndSignature)){
            this.finish();
            return;
        }
        // the token is checked against the whole link
        if(new TokenVerifier(this.getApplicationContext()).verify(url, hashAndSignature)){
            // Consume, open and report run in that order after verification, off the main thread.
            // This can run after finish has already been called.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    LinkHelper.getInstance(getApplicationContext()).consume(dataUri);
                    openInBrowser(targetUrl);
                    VisitedUrlReporter.report(getApplicationContext(), targetUrl);
                }
            });
        }else{
            //error
            String notPossible = "For your safety, we\u2019ve stopped this link from working.";
            Context context = getApplicationContext();
            MessageToast.makeText(context, notPossible, Toast.LENGTH_SHORT).show();
        }
        this.finish();
    }

    private void openInBrowser(final String urlToVisit) {
        String url = urlToVisit;
        if (!urlToVisit.startsWith("http://")
            && !urlToVisit.startsWith("https://")) {
            url = "http://" + urlToVisit;
        }
        try {
            // Any exception from opening is swallowed and logged only at debug level.
            DeviceAdminChecker.openUrl(this,
                    SiteAdvisor.getInstance(this).getBrowserPackage(),
                    url);

        } catch (Exception e) {
            if (Logger.isLoggable("SiteAdvisorViewer", Log.DEBUG)) {
                Logger.debug("SiteAdvisorViewer",
                        "Unable to send intent to browser in visitAnyway",
                        e);
            }
        }
    }

}
