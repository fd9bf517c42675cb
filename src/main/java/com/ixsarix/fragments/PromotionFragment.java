/*
 * Shows a promotional bottom banner in one of two modes chosen by configuration: a native image
 * banner, or a WebView that loads a promo server page. buildPromoUrl builds the request URL once,
 * in onCreate. In native mode, onResume starts a PromoFetchTask that downloads the page, parses a
 * link and an image path into static fields, and then chains a BannerImageTask to show the bitmap.
 * In web mode, onResume resumes the WebView, registers for license and network changes, and calls
 * updateBannerVisibility. Visibility depends on the always-show setting, the enable setting, the
 * license type and the pageLoaded flag, which the WebViewClient callbacks set.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ContextChecker;
import com.ixsarix.dataStorage.DataStorage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public class PromotionFragment extends EntryFragment implements
        NetworkManager.NetworkObserver, LicenseListener {

    private static final String LOG_TAG = "PromotionFragment";

    private final int bannerType = 1;

    /**
     * pageLoaded, pageError and loadingInProgress are shared between loadWebBanner and the
     * WebViewClient callbacks; pageLoaded becomes true only when a load finishes with no error
     * reported since it started.
     */
    private boolean pageLoaded = false;
    private boolean pageError = false;
    private boolean loadingInProgress = false;
    /**
     * Set by showBitmap; while it is false, each native-mode onResume with a network connection
     * starts another fetch.
     */
    private boolean nativeImageLoaded = false;
    private WebView promoWebView;
    private String promoUrl;
	/**
	 * These static fields are shared by every instance. PromoFetchTask writes them on its
	 * background thread, and startImageLoad and the banner click listener read them later on the
	 * UI thread.
	 */
	private static String bannerLink="";
	private static String bannerImageUrl="";
	private ImageView nativeBannerView;

    /**
     * Posted through runOnUiThread from the license, network and page-finished callbacks, so the
     * visibility check always runs on the UI thread.
     */
    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run()
        {
            updateBannerVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The URL is built before super.onCreate and only once, so a configuration change takes
        // effect only when the fragment is created again.
        promoUrl = buildPromoUrl(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// Native mode is checked first, in the same order as in onInitializeAttributes, so the
		// view looked up here matches the layout chosen there.
		if(isNativeBannerEnabled()){
			nativeBannerView = rootView.findViewById(R.id.promotion_image_view_native);
            nativeBannerView.setVerticalScrollBarEnabled(false);
            nativeBannerView.setHorizontalScrollBarEnabled(false);
		} else  if (isWebBannerEnabled()) {
            promoWebView = (WebView) rootView.findViewById(R.id.web_view);
            promoWebView.getSettings().setJavaScriptEnabled(true);
            promoWebView.setVerticalScrollBarEnabled(false);
            promoWebView.setHorizontalScrollBarEnabled(false);
            promoWebView.setWebViewClient(webViewClient);

            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "`url = " + promoUrl);
            } else {
                Logger.debug(LOG_TAG, "Promotion banner not enabled.");
            }
        }

        return rootView;
    }

    @Override
    public void onEntryVisible() {
        // Not used in promotion banner


    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
		if (isNativeBannerEnabled()) {
			// The layout chosen here decides which of the two view ids onCreateView can find.
			mAttrLayout = R.layout.promotion_bottom_banner_view_native;
			
		} else  if (isWebBannerEnabled()) {
			mAttrLayout = R.layout.promotion_bottom_banner_view;
		}

    }

    @Override
    public void onPause() {
        super.onPause();
		// In native mode onResume registers nothing, so there is nothing to undo here.
		if(!isNativeBannerEnabled()){
		
			if (isWebBannerEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (ensureWebView() != null) {
						promoWebView.onPause();
					} // end webview != null
				} else {
					try {
						ReflectUtils.invokeMethod(promoWebView, "onPause", null); // since
																				// onPause()
																				// was
																				// made
																				// public
																				// in
																				// level
																				// 11.
					} catch (Exception e) {
						Logger.warn(LOG_TAG, "onPause()", e);
					}
				}
			}

			// This undoes the addListener and register calls made in onResume, so license and
			// network events stop refreshing the banner while it is paused.
			LicenseManager licMgr = new LicenseManager(getActivity());
			licMgr.removeListener(this);

			NetworkChecker netChecker = new NetworkChecker(getActivity());
			netChecker.unregister(this);
		}
    }

    @Override
    public void onResume() {
        super.onResume();

		if(isNativeBannerEnabled()){
			// The fetch is retried on a later resume until an image has been shown; with no
			// network it is skipped for this resume.
			if(!nativeImageLoaded){
				if(NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())){
				new PromoFetchTask().execute(promoUrl);
				}
			}
		}else{
	
			if (isWebBannerEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					WebView webView = ensureWebView();
					if (webView != null) {
						webView.onResume();
					} // end webview != null
				} else {
					try {
						ReflectUtils.invokeMethod(promoWebView, "onResume", null); // since
																				// onResume()
																				// was
																				// made
																				// public
																				// in
																				// level
																				// 11.
					} catch (Exception e) {
						Logger.warn(LOG_TAG, "onResume()", e);
					}
				}
			}
	
			LicenseManager licMgr = new LicenseManager(getActivity());
			licMgr.addListener(this);
	
			NetworkChecker netChecker = new NetworkChecker(getActivity());
			netChecker.register(NetworkManager.Constraint.Any, this);
	
			// Visibility is evaluated right away instead of waiting for a license or network
			// callback.
			updateBannerVisibility();
		}
    }

    @Override
    public void onLicenseChanged() {
        // getActivity is null once the fragment is detached; in that case the callback is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onNetworkAvailable() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(refreshRunnable);
        }
    }

    /**
     * This function shows/hides the bottom banner based on the promotion
     * settings and subscription status in the app.
     */
    protected final void updateBannerVisibility() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean showAlways = ConfigManager.getInstance(activity).getBoolConfig(
                ConfigManager.Configuration.SHOW_PROMOTION_BANNERS_ALWAYS);

        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.debug(LOG_TAG, "always show promotion: " + showAlways);
        }

        boolean showSetting = false;
        // In always-show mode the banner is unhidden right away, even before the page has finished
        // loading.
        if (showAlways) {
            loadWebBanner();
            setHidden(false);
        } else {
            showSetting = ConfigManager.getInstance(activity).getBoolConfig(
                    ConfigManager.Configuration.ENABLE_PROMOTION_BANNERS);
            boolean showSubscription = false;

            LicenseManager licMgr = new LicenseManager(activity);
            int licenseType = licMgr.getLicenseType();
            // The page is loaded only when the enable setting is on and the license type is 2 or
            // 5; showSubscription then follows pageLoaded. Example: setting on, type 5, page still
            // loading gives false, so the banner stays hidden until onPageFinished sets pageLoaded
            // and posts refreshRunnable again.
            if (showSetting && (2 == licenseType
                    || 5 == licenseType)) {
                showSubscription = pageLoaded;
                loadWebBanner();
            }

            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "enable promotion: " + showSetting);
                Logger.debug(LOG_TAG, "subscription: " + licenseType);
            }

            // setHidden is called only when the state must flip: true while hidden unhides it, and
            // false while shown hides it.
            if (showSubscription == isHidden()) {
                setHidden(!showSubscription);
            }
        }
    }

    /**
     * Loads the contents of the url from the promoUrl. If the page is already
     * loaded, or loading is in progress, no operation is done.
     */
    protected void loadWebBanner() {
        // A second call during a load, or after a successful load, does nothing; onPageFinished
        // clears loadingInProgress so that a failed load can be retried.
        if (!pageLoaded
                && !loadingInProgress) {
            loadingInProgress = true;
            // loadUrl runs only if the WebView can be found in the fragment's view.
            if (ensureWebView() != null) {
                promoWebView.loadUrl(promoUrl);
            }
        }
    }

    /**
     * Builds the promo url hostname, the appended with the required query parameters.
     * @param activity
     *            the context.
     * @return a full promo url that can be loaded into a webview.
     */
    public String buildPromoUrl(Activity activity) {
        ConfigManager configMgr = ConfigManager.getInstance(activity);
        // first, make sure DataStorage has been initted.
        DataStorage.init(activity);

        // The result is the PROMO_SERVER_URL base followed by '?' and then parameters, each
        // appended with a trailing '&'.
        StringBuilder promoUrlBuilder = new StringBuilder(configMgr
                .getStringConfig(ConfigManager.Configuration.PROMO_SERVER_URL));

        promoUrlBuilder.append('?');

        String brandingId = null;
        brandingId = new DynamicBrandingManager(activity).getBrandingId();
        // If the dynamic branding id is empty, the id from ContextChecker is used; the parameter
        // is left out when both are empty.
        if (TextUtils.isEmpty(brandingId)) {
           brandingId = ContextChecker.getBrandingId(activity);
        }
        if (brandingId != null && brandingId.length() > 0) {
            promoUrlBuilder.append("brandingid=").append(brandingId).append('&');
        }

        String country = configMgr.getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
        if (country != null && country.length() > 0) {
            promoUrlBuilder.append("countryid=").append(country).append('&');
        }

        // Integer.toString never returns null or an empty string, so rotate is always appended.
        String rotation = Integer.toString(configMgr
                .getIntConfig(ConfigManager.Configuration.PROMO_BANNER_UPDATE_INTERVAL));
        if (rotation != null && rotation.length() > 0) {
            promoUrlBuilder.append("rotate=").append(rotation).append('&');
        }

        String culture = activity.getResources().getConfiguration().locale.getLanguage();
        if (culture != null && culture.length() > 0) {
            promoUrlBuilder.append("culture=").append(culture).append('&');
        }
        // platformid and osversion are always appended, so the string always ends with '&' before
        // the last character is deleted.
        promoUrlBuilder.append("platformid=").append(1).append('&');
        promoUrlBuilder.append("osversion=").append(Build.VERSION.RELEASE).append('&');

        // now determine the width and height of the screen
        Point size = new Point();
        WindowManager wm = activity.getWindowManager();
        int width = 0;
        int height = 0;
        // Display.getSize needs API 13; older releases use the getWidth and getHeight methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }
        if (width > 0) {
            promoUrlBuilder.append("device_width=").append(width + "").append('&');
        }
        if (height > 0) {
            promoUrlBuilder.append("device_height=").append(height + "").append('&');
        }

        // Drops the final '&'. Example:
        // "base?rotate=30&culture=en&platformid=1&osversion=9&device_width=1080&device_height=1920&"
        // becomes the same string ending at "1920".
        promoUrlBuilder.deleteCharAt(promoUrlBuilder.length() - 1);

        return promoUrlBuilder.toString();
    }

    /**
     * @return Should the promotional web view be displayed to the user
     */
    protected boolean isWebBannerEnabled() {
        // The web banner counts as enabled if either promotion setting is on.
        boolean setting = ConfigManager.getInstance(getActivity()).getBoolConfig(
                ConfigManager.Configuration.ENABLE_PROMOTION_BANNERS);

        boolean alwaysShow = ConfigManager.getInstance(getActivity()).getBoolConfig(
                ConfigManager.Configuration.SHOW_PROMOTION_BANNERS_ALWAYS);

        return setting || alwaysShow;
    }

	/**
     * @return Should the native promotion banner be displayed to the user
     */
    private boolean isNativeBannerEnabled() {
		
        return ConfigManager.getInstance(getActivity()).getBoolConfig(
                ConfigManager.Configuration.SHOW_NATIVE_UI_PROMOTION_BANNER);
    }

    /**
     * Finds and configures the WebView lazily, the same way onCreateView does; it returns null
     * before the view exists or when the layout has no web_view.
     */
    private WebView ensureWebView() {
        View root = getView();

        if (root != null && promoWebView == null) {
            promoWebView = (WebView) root.findViewById(R.id.web_view);
            if (promoWebView != null) {
                promoWebView.getSettings().setJavaScriptEnabled(true);
                promoWebView.setVerticalScrollBarEnabled(false);
                promoWebView.setHorizontalScrollBarEnabled(false);
                promoWebView.setWebViewClient(webViewClient);
            }
        }
        return promoWebView;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
         * int, java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "onReceivedError(" + errorCode + ", "
                        + description + ", " + failingUrl);
            }
            // onPageFinished reads this flag to decide whether the load succeeded.
            pageError = true;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing the flag at the start keeps an error from an earlier load from failing this
            // one.
            pageError = false;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingInProgress = false;
            // On failure the WebView is set to GONE and pageLoaded stays false, so loadWebBanner
            // will try again later.
            pageLoaded = pageError ? false : true;
            if (ensureWebView() != null) {
                promoWebView.setVisibility(pageLoaded ? View.VISIBLE : View.GONE);
            }
            // A successful load can change showSubscription, so visibility is evaluated again.
            if (pageLoaded) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(refreshRunnable);
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.
         * webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "URL redirecting to = " + url);
            }
            // Every navigation is sent to an external ACTION_VIEW handler, and returning true
            // keeps the WebView itself from navigating. A bad URL or a missing handler is only
            // logged.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.debug(LOG_TAG, "Cannot parse redirection URL = "
                            + url);
                }
            }
            return true;
        }
    };
    
	/**
	 * Downloads the banner image on a background thread, then shows it and makes it clickable on
	 * the UI thread.
	 */
	private class BannerImageTask extends AsyncTask<String,Integer,Bitmap> {
		//The reference to our ImageView...
		ImageView imageView;

		public BannerImageTask( ImageView imageView )
		{   
			this.imageView = imageView;
		}

		protected  Bitmap doInBackground(String... urls){
			return loadBitmap(urls );
		}

		/**
		 * Only the first URL is used; any failure is logged and null is returned.
		 */
		protected Bitmap loadBitmap(String... urls) {
			String url = urls[0];
			Bitmap bitmap = null;
			try {
				//HTTP Get Request
				InputStream is = new URL(url).openStream();
				//Decode it as bitmap
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				if (Logger.isLoggable(LOG_TAG, Log.ERROR)) {
					Logger.error(LOG_TAG, e.getMessage(), e);
				}
			}

			return bitmap;	
		}

		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		protected void showBitmap(Bitmap bitmap) {
			if(imageView != null)	{
				imageView.setImageBitmap(bitmap);						
					// The listener reads the static bannerLink when the banner is clicked, not
					// when it is set, and does nothing if the link is empty.
					imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent1 = new Intent();
						intent1.setAction(Intent.ACTION_VIEW);
						intent1.addCategory(Intent.CATEGORY_BROWSABLE);
						if (TextUtils.isEmpty(bannerLink)) {
							return;
						}
						intent1.setData(Uri.parse(bannerLink));
						startActivity(intent1);
					}
				});
                nativeImageLoaded = true;
			}		
		}

	}


	/**
	 * Downloads the promo page, pulls out the link and the image path, and passes the text to
	 * onPostExecute, which starts the image download.
	 */
	class PromoFetchTask extends AsyncTask<String, String, String>
	{
		/**
		 * Text from all the URLs is added here; readLine drops the line breaks, so lines are
		 * joined with no separator.
		 */
		String responseText = "";
		@Override
		protected String doInBackground(String... params)
		{
			return fetchPromoContent(params);

		}

		protected void onPostExecute(String result)
		{
			startImageLoad(result);
		}
		protected String fetchPromoContent(String... params)
		{

			// A separate client and GET request are used for each URL; onResume passes only
			// promoUrl.
			for(String urls :params)
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(urls);
				BufferedReader reader = null;

				try
				{
					HttpResponse response = httpClient.execute(httpGet);
					HttpEntity entity = response.getEntity();
					InputStream content= entity.getContent();
					reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while((line = reader.readLine()) != null)
					{
						responseText = responseText + line;
					}

				}
				catch(Exception e)
				{
					Logger.error(LOG_TAG, "Error in downloading promoserver content ", e);
					// A failed download clears the text, so the parser gets empty input.
					responseText = "";
				}
				finally
				{
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception ignored) {
						}
					}
					httpClient.getConnectionManager().shutdown();
				}
			} 
			if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
				Logger.debug(LOG_TAG,"response is "+responseText);
			}

			XmlPullParser parser = Xml.newPullParser();

			try
			{
				parser.setInput(new StringReader(responseText));
				int eventType = parser.getEventType();
				// Only START_TAG events are handled; every other event just moves the parser on.
				while(eventType != XmlPullParser.END_DOCUMENT)
				{
					String name = parser.getName();
					switch(eventType)
					{
					case XmlPullParser.START_TAG:
						// Each <a> tag overwrites bannerLink, so the last anchor in the page wins.
						if(name.equalsIgnoreCase("a"))
						{

							bannerLink=parser.getAttributeValue(null, "href");

						}

						if(name.equalsIgnoreCase("div"))
						{
							String style=parser.getAttributeValue(null, "style");
							int open = style == null ? -1 : style.indexOf('(');
							int close = style == null ? -1 : style.indexOf(')');
							// The check ensures that open+2 is not past close-1. Example: style
							// "background:url('img/b.png')" gives the substring img/b.png, which
							// skips "('" and the closing quote.
							if (open >= 0 && close - 1 >= open + 2) {
							// The image path sits inside the style's url('...')
							String tempImageUrl =style.substring(open+2,close-1);
							// The relative path is resolved by appending it to the
							// PROMO_SERVER_URL base; this needs the fragment to still have an
							// activity while running in the background.
							bannerImageUrl=new StringBuilder(ConfigManager.getInstance(getActivity().getApplicationContext()).getStringConfig(ConfigManager.Configuration.PROMO_SERVER_URL)).append(tempImageUrl).toString();

							if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
								Logger.debug(LOG_TAG, "Final Image url "+bannerImageUrl);
							}
							}
						}
						break;

					}

					eventType = parser.next();
				}

			}
			catch(Exception e)
			{
				Logger.error(LOG_TAG, "Error in Parsing promoserver content ", e);
				// A parse error clears both static fields, so startImageLoad skips the image
				// download.
				bannerImageUrl = "";
				bannerLink="";
			} finally{

				try {
					// Setting the input to null releases the parser's reader; any failure while
					// doing so is ignored.
					parser.setInput(null);
				} catch (Exception ignored) {
				}
			}   
			return responseText;
		}
		protected void startImageLoad(String responseText){
			// The image download is started only if a non-trivial image URL was parsed.
			if(bannerImageUrl.length() > 2)
				new BannerImageTask(nativeBannerView).execute(bannerImageUrl);
		}

	}

}
