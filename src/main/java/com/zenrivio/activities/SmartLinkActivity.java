/*
 * Serves as a pass-through activity that gives an incoming intent carrying data to the Engage SDK
 * and then opens whatever target the resolved smart link names. onCreate initializes the SDK with
 * a configured API key, passes the intent to Engage.handleSmartLink and then calls finish. The
 * callback records tracking when it is enabled, then opens a store URL, a deep link or a web
 * fallback according to the link's action, and calls finish again. Exceptions thrown during init
 * or handling are logged and otherwise ignored.
 */
package com.zenrivio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenrivio.utils.AppUtils;
import com.zenrivio.verizon.deeplink.DeepLinkIntentBuilder;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.cybemex.engage.SmartLink;
import com.cybemex.engage.SmartLinkCallback;
import com.cybemex.engage.SmartLinkError;
import com.cybemex.engage.Engage;

public class SmartLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Logger.debug("SmartLinkActivity", "intent.getData(): " + intent
                .getData());
        try {
            // An intent without data has nothing to resolve, so the activity simply finishes.
            if (intent.getData() != null ){
                Logger.debug("SmartLinkActivity", "VZWEngageComponent: initialize()");
                initEngageSdk();
                launchEngageSmartLink(intent);
             }
        } catch (Exception e) {
            Logger.debug("SmartLinkActivity", e.toString() );
        }
        // finish is reached whether a link was handled, skipped or threw.
        finish();


    }

    private void launchEngageSmartLink(Intent intent) {
        Logger.debug("SmartLinkActivity", "Calling handleEngageSmartlink()");
        Engage.handleSmartLink(this, intent, new SmartLinkCallback() {

            @Override
            public void onSmartLinkRetrieved(SmartLink smartLink, SmartLinkError error) {
                // Builds one log line, using " - " placeholders where the link or the error is
                // null.
                final String postExecuteLog =
                        "onSmartLinkRetrieved: smartLink "
                                + (smartLink != null ? smartLink.toJson().toString()
                                        : " -, error ") + (error != null ? error.getStatusMessage() : " - ");
               Logger.debug("SmartLinkActivity", postExecuteLog);
                if (smartLink != null) {
                    // Tracking is recorded before the action switch, so it happens for every
                    // retrieved link, even one with an unhandled action.
                    recordSmartLinkTracking(smartLink);
                    switch (smartLink.getAction()) {
						case APP_STORE:
							final String appLinkUrl = smartLink.getStoreUrl();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(appLinkUrl)));
							break;
                        case DEEPLINK:
                            final String deepLink = smartLink.getDeeplink();
                            // The deep-link intent carries the short URL under SMARTLINK_URL and
                            // the raw link under DEEPLINK.
                            Intent deepLinkIntent =
                                    DeepLinkIntentBuilder.build(
                                            getApplicationContext(), deepLink);

                            deepLinkIntent.putExtra("SMARTLINK_URL", smartLink
                                    .getShortUrl());
                            deepLinkIntent.putExtra("DEEPLINK", deepLink);

                            // The intent is started from the application context, and only when
                            // some activity on the device can resolve it.
                            if (deepLinkIntent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(deepLinkIntent);
                            }
                            finish();
                            break;
						case WEB:
						case WEBVIEW:
							// Both WEB and WEBVIEW open the fallback URL in an external
							// ACTION_VIEW handler.
							final String webLinkUrl = smartLink.getFallbackUrl();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(webLinkUrl)));
							break;
						default:
							break;

                    }
                } else if (error != null) {
                    if (error.getStatus() == SmartLinkError.Status.REDIRECTED_TO_WEB) {
                    }
                }
                finish();
            }
        });

    }

    private void initEngageSdk() {
        // The API key comes from the ENGAGE_SDK_API_KEY configuration entry.
        String key = ConfigManager.getInstance(getApplicationContext()).getStringConfig(ConfigManager.Configuration.ENGAGE_SDK_API_KEY);
        Engage.init(getApplicationContext(), key);
    }

	private void recordSmartLinkTracking(final SmartLink smartLink) {
		// When tracking is enabled, stores the current time and reports the short URL, the deep
		// link and the user state.
		if (SettingsStore.getInstance(getApplicationContext())
				.isSmartLinkTrackingEnabled()) {
			SettingsStore.getInstance(getApplicationContext()).setSmartLinkTrackingTime(
					System.currentTimeMillis());
			AppUtils.reportSmartLink(getApplicationContext(),
					smartLink.getShortUrl(), smartLink.getDeeplink(),
					AppUtils.getUserState(
							VerizonSettings.getInstance(getApplicationContext())));
		}

	}
}
