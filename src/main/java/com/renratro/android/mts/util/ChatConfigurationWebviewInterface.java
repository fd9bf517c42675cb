/*
 * Gives JavaScript in a WebView read-only chat settings: the URL and channel from
 * AnalyticsTracker, the MDN from AppSettings, and a fixed user name. Each getter returns an empty
 * string when its source instance is missing, instead of throwing.
 */
package com.renratro.android.mts.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.app.settings.AppSettings;

public class ChatConfigurationWebviewInterface {

	private AnalyticsTracker mAppInstallationPrefs;
	private AppSettings mAppPrefs;
	
	public ChatConfigurationWebviewInterface(Context context) {
		
		mAppInstallationPrefs = AnalyticsTracker.getInstance(context);
		mAppPrefs = AppSettings.getInstance(context);
	}
	
	/**
	 * Scripts call these methods by these exact capitalized names.
	 */
	@JavascriptInterface
	public String Url(){
		if(mAppInstallationPrefs != null){
			return mAppInstallationPrefs.getChatUrl();
		}
		return "";
	}

	@JavascriptInterface
	public String Channel(){
		if(mAppInstallationPrefs != null){
			return mAppInstallationPrefs.getChannel();
		}
		return "";
	}

	@JavascriptInterface
	public String PhoneNumber(){
		// PhoneNumber and Mdn return the same AppSettings value under two names for scripts.
		if(mAppPrefs != null){
			return mAppPrefs.getMdn();
		}
		return "";
	}

	@JavascriptInterface
	public String UserName(){
		return "Me";
	}

	@JavascriptInterface
	public String Mdn(){
		if(mAppPrefs != null){
			return mAppPrefs.getMdn();
		}
		return "";
	}
	
}
