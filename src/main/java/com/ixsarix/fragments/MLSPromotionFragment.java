package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.PromoDialog;
import com.ixsarix.subscription.ProtectionState;
import com.ixsarix.subscription.TrialActionHandler;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.AccountUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Shows a promo page in a WebView by posting JSON about the user and locale to a configured URL.
 * The page stays hidden until update gets false and no load error has occurred. Notifications must
 * carry a Boolean.
 */
public class MLSPromotionFragment extends EntryFragment implements Observer {

    private static final String logTag = MLSPromotionFragment.class.getSimpleName();
    private String promoUrl;
    private WebView webView;
    private boolean pagePosted = false;
    private boolean wasRegistered = false;
    private boolean hasError = false;

    private PromoDialog promoDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Clear the adjust-pan flag while the promo is shown; onPause sets it again
        if (getActivity() != null) {
            // Clears only the adjust-pan bit and keeps the other soft-input bits. onPause sets it
            // again.
            int softInputMode = getActivity().getWindow().getAttributes().softInputMode;
            getActivity().getWindow().setSoftInputMode(softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        promoUrl = getPromoUrl();
        webView = view.findViewById(R.id.web_view);


        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebViewClient(webViewClient);
        }


        // The observer added here is removed only in onDestroy.
        PromoStateNotifier.getInstance().addObserver(this);
        PromoStateNotifier.getInstance().refresh();
        // Starts hidden; update decides when to show.
        setHidden(true);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before Honeycomb, WebView.onPause is not public API, so it is invoked by reflection. A
        // failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                ReflectUtils.invokeMethod(webView, "onPause", null);
            } catch (Exception e) {
                Logger.warn(logTag, "onPause()", e);
            }
        }

        if (getActivity() != null) {
            int softInputMode = getActivity().getWindow().getAttributes().softInputMode;
            getActivity().getWindow().setSoftInputMode(softInputMode | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PromoStateNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            if (Logger.isLoggable(logTag, Log.DEBUG)){
                Logger.debug(logTag, " : onStart : activity is null: ");
            }
            return;
         }

        ProtectionState state = ProtectionState.getInstance();
        boolean wsRegistered = state.isWsRegistered(activity);
        boolean byRegistered = state.isByRegistered(activity);
        if(byRegistered || wsRegistered) {
            StateManager c = StateManager.getInstance(activity);
            // When either registration is present, the stored display count is set to 5 and the
            // promo is hidden.
            c.setMlsPromoDisplayCount(5);
            update(null,true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else {
            try {
                ReflectUtils.invokeMethod(webView, "onResume", null);
            } catch (Exception e) {
                Logger.warn(logTag, "onResume()", e);
            }
        }

        // The post body depends on registration, so a change since the last post forces a repost.
        if (wasRegistered != PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            pagePosted = false;
        }

        if (!pagePosted) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.debug(logTag, "url = " + promoUrl);

            PromoJsInterface jsInterface = new PromoJsInterface();
            // Must be added before postUrl, because a JavaScript interface becomes visible to the
            // page only on the next load.
            webView.addJavascriptInterface(jsInterface, "PromoCallback");

            // Posted once per registration state. Later resumes only refresh visibility.
            webView.postUrl(promoUrl, EncodingUtils.getBytes(buildPromoPostData(), "base64"));
            pagePosted = true;
            wasRegistered = PreferenceReader.getBoolean(getActivity(), "user_registered");
        } else {
            // A WebView that is not visible passes true, so a hidden promo stays hidden.
            update(null, webView.getVisibility() != View.VISIBLE);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.mls_promotion_view;
    }


    /**
     * Returns the Url to post the MLS promo request to.
     * @return The promo Url.
     */
    private String getPromoUrl() {
        ConfigManager confMgr;
        StringBuilder promoUrl;
        confMgr = ConfigManager.getInstance(getActivity().getApplicationContext());
        promoUrl = new StringBuilder(confMgr.getStringConfig(ConfigManager.Configuration.MLS_PROMO_URL));
        return promoUrl.toString();
    }

    /**
     * Build the POST data string for the MLS promo.
     * @return The promo POST data string.
     */
    private String buildPromoPostData() {
        // Stays empty if building the JSON throws, so an empty body is posted.
        String postData = "";

        ConfigManager confMgr = ConfigManager.getInstance(getActivity());
        String campaignId;
        try {
            JSONObject postJSONObject = new JSONObject();
            int totalCount = ConfigManager.getInstance(getActivity()).getMlsPromoTotalCount();
            int displayCount = StateManager.getInstance(getActivity()).getMlsPromoDisplayCount();
            // Counts this display without storing it back. When the result equals the total,
            // PROMO_ACTIONS is 3; otherwise it is 5. For example, total 3 and stored 2 give 3, and
            // CLIENT_TRIGGER is sent as 3.
            displayCount++;

            int promoActions;
            if(totalCount == displayCount){
                promoActions = 3;
            }else{
                promoActions = 5;
            }

            boolean isRegistered = PreferenceReader.getBoolean(getActivity(), "user_registered");
            postJSONObject.put("IS_REGISTERED_USER", isRegistered);
            postJSONObject.put("AUTO_ACTIVATION", true);
            // Registered users send their saved email. Others send the default account email.
            if (isRegistered) {
                postJSONObject.put("DEFAULT_EMAIL_ADDRESS", PreferenceReader.getString(getActivity(), "user_email"));
            } else {
                postJSONObject.put("DEFAULT_EMAIL_ADDRESS", AccountUtils.getAccountEmail(getActivity()));
            }

            if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.debug(logTag, "mlspromosum: "+promoActions+" MLSTOTALCOUNT: "+totalCount+"MLSDISPLAYCOUNT: "+displayCount);

            postJSONObject.put("PROMO_ACTIONS", promoActions);

            campaignId = confMgr.getStringConfig(ConfigManager.Configuration.MLS_PROMO_CAMPAIGN_ID);
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "Configuration.MLS_PROMO_CAMPAIGN_ID " + campaignId);
            }
            postJSONObject.put("CAMPAIGN_ID", campaignId);
            postJSONObject.put("CLIENT_TRIGGER", displayCount);
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            String languageCode;
            if (confMgr.getBoolConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
                languageCode = confMgr.getAppLocale();
                Logger.debug(logTag, "FORCE_LANG_AND_BRANDING is true so using string table locale '"+languageCode+"'.");
            } else {
                // Gives language-country, for example "en-US", or the language alone when no
                // country is set.
                if (country != null && country.length() > 0) {
                    languageCode = language + "-" + country;
                } else {
                    languageCode = language;
                }
                if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.debug(logTag, "FORCE_LANG_AND_BRANDING is false so using current locale '"+languageCode+"'.");

            }

            if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.debug(logTag, "FORCE_LANG_AND_BRANDING is true: " + languageCode);
            postJSONObject.put("LOCALE", languageCode);
            postJSONObject.put("DEFAULT_LOCALE", language);
            postJSONObject.put("BRANDING_ID", confMgr.getStringConfig(ConfigManager.Configuration.MLS_PROMO_BRANDING_ID));

            postData = postJSONObject.toString();
            // Escapes single quotes after serializing; the body is otherwise the plain JSON text.
            postData = postData.replace("'", "\\'");

            if (Logger.isLoggable(logTag, Log.INFO)) {
                Logger.info(logTag, "Input JSON Data: " + postData);
            }

        } catch (Exception e) {
            if (Logger.isLoggable(logTag, Log.WARN)) {
                Logger.warn(logTag, "Exception is creating JSON Data: ", e);
            }
        }

        return postData;
    }

    /**
     * Called from page script on a WebView background thread, not on the UI thread.
     */
    public class PromoJsInterface {
        @JavascriptInterface
        public void trace(String traceMsg) {
            if (Logger.isLoggable(logTag, Log.DEBUG) && !TextUtils.isEmpty(traceMsg)) {
                Logger.debug(logTag, traceMsg);
            }
        }

        @JavascriptInterface
        public void pageLoaded(String pageUrl) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "page loaded method called: " + pageUrl);
            }
        }

        @JavascriptInterface
        public void promoButtonClick(String buttonType, String email) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "promo button click: " + buttonType);
            }

            // A non-numeric buttonType throws here before anything else runs. Only 1 acts, but any
            // numeric type still posts the notification below.
            if (Integer.parseInt(buttonType) == 1) {
                hideSoftInput();
                boolean isUserRegistered = PreferenceReader.getBoolean(getActivity(), "user_registered");
				boolean isTrialStarted = false;
				int trialState = DataStorage.getInstance(getActivity()).getTrialState();
				// Only trial state 4 counts as a started trial.
				if (trialState == 4){
					isTrialStarted = true;
				}
                	
                // Registered or trial users run the trial action and open the promo screen. Others
                // go to activation with the email entered on the page.
                if (isUserRegistered || isTrialStarted  ) {
                    TrialActionHandler tah = TrialActionHandler.getInstance(getActivity());
                    tah.execute();
                    Intent intent =  QuaveVexIntents.MLS_PROMO_FRAGMENT.getIntentObj(getActivity());
                    startActivity(intent);
                } else {
                    Intent intent =  QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(getActivity());
                    intent.putExtra("IS_MLS", true);
                    intent.putExtra("MLS_EMAIL", email);
                    startActivity(intent);
                }
            }
            // Posted to the UI thread because this method runs on the JavaScript bridge thread.
            UIThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    PromoStateNotifier.getInstance().notifyHiddenState(false);
                }
            });
        }

    }

    //dismiss the app dialog
    private void dismissPromoDialog() {
        if (promoDialog != null){
            promoDialog.dismiss();
            promoDialog = null;
        }
    }

    private void hideSoftInput() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "hideSoftInputWindow");
        }

        Activity activity = getActivity();
        if (activity != null) {
        	InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	// Skipped when there is no activity or no active input method. The WebView's window
        	// token is required.
        	if (inputManager != null && inputManager.isActive()) {
        		if(webView != null)
        			inputManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        	}
        }
    }
    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "onReceivedError("+errorCode+", "+description+", "+failingUrl);
            }
            // Reset at each page start. While set, update keeps the WebView gone.
            hasError = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            hasError = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideSoftInput();
            dismissPromoDialog();
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "mHasError = "+hasError);
            }
        }
    };

      /**
       * The cast requires the host to be an AppCompatActivity. The hiding branch runs only while
       * the WebView is shown.
       */
      private void setActionBarVisible(boolean isVisible) {
         AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isVisible) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            } else if(webView.isShown()) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Data must be a Boolean. Null or another type throws here.
        final boolean shouldHide = (Boolean) data;
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "mHasError = "+hasError+" shouldHide = "+shouldHide);
        }
        UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!hasError && !shouldHide) {
                    webView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    // Slides the parent from 3000 px below into place over 1500 ms. The action-bar
                    // change is delayed by the same 1500 ms so it follows the animation.
                    Animation anim = new TranslateAnimation(0, 0, 3000, 0);
                    anim.setDuration(1500);
                    anim.setInterpolator(new AccelerateInterpolator(1));
                    ((View) webView.getParent()).startAnimation(anim);
                    UIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setActionBarVisible(false);
                        }
                    }, 1500);
                } else {
                    webView.setVisibility(View.GONE);
                    setActionBarVisible(true);
                }
                // Uses the requested flag even when a load error kept the WebView gone.
                setHidden(shouldHide);
            }
        });
    }
}
