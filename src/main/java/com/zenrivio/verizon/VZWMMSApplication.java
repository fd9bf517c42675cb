/*
 * Application class whose onCreate first gives every process other than the main one a separate
 * WebView data directory, then runs the base initialization. After that it applies the environment
 * named in the csp_env string resource and routes the SDK's log calls to the app Logger.
 */
package com.zenrivio.verizon;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zenrivio.android.framework.FrameworkBuilder;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.internal.base.environment.CspEnvironment;
import com.dramelin.sdk.DramelinSDKLogger;
import com.quavevex.suite.R;

import java.util.List;

public class VZWMMSApplication extends VZApplicationWithDagger {
	private static String TAG = VZWMMSApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		// WebView data directory config, done before super.onCreate()
		configureWebViewDataDirectory();

		super.onCreate();

		// Set CSP Environment
		String env = getString(R.string.csp_env);
		if(Logger.isLoggable(TAG,3)) {
			Logger.debug(TAG, "CSP Env::" + env);
		}
		// An empty resource value leaves the environment untouched.
		if(!TextUtils.isEmpty(env)) {
			CspEnvironment
				.setEnvironment(this, env, true);
		}

		// Set SDK logger
		setupSdkLogging();
	}
	
	@Override
	protected FrameworkBuilder createFrameworkBuilder() {
		return new VZFrameworkBuilder(this);
	}
	
	/**
	 * Gives processes other than the main one their own WebView data directory suffix.
	 */
	private void configureWebViewDataDirectory(){
		// setDataDirectorySuffix exists from Android P, where processes of one app may not share a
		// WebView data directory, and it throws IllegalStateException if called after the process
		// first uses WebView. The main process, named like the package when case is ignored, keeps
		// the default directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getCurrentProcessName(this);
			if (processName != null) {
				if (!getPackageName().equalsIgnoreCase(processName)) {
					String suffix = getProcessNameSuffix(processName);
					if (suffix == null) {
						suffix = "vpnLibProcess";
					}
					WebView.setDataDirectorySuffix(suffix);
				}
			}
		}
	}

	/**
	 * Returns the text after the last character with code 58 when that character sits past index
	 * 0; otherwise it returns the whole name, or "vpnLibProcess" for an empty name.
	 */
	private String getProcessNameSuffix(String processName) {
		if(TextUtils.isEmpty(processName)) {
			return "vpnLibProcess";
		} else {
			int suffixIndex = processName.lastIndexOf(58);
			if(suffixIndex > 0) {
				processName = processName.substring(suffixIndex + 1);
			}
		}
		return processName;
	}

	/**
	 * Finds this process's name by matching its pid in the running-process list, and returns null
	 * when the manager, the list or a match is missing.
	 */
	private String getCurrentProcessName(Context context) {
		if (context == null) {
			return null;
		}

		ActivityManager mgr = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

		if (mgr != null) {
			List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo item 
						: processes) {
					if (item != null && item.pid == android.os.Process.myPid()) {
						return item.processName;
					}
				}
			}
		}

		return null;
	}


	@Override
	protected boolean shouldInitialize() {
		return super.shouldInitialize();
	}
	
	/**
	 * Routes SDK log output to the app logger.
	 */
	private void setupSdkLogging() {
	    // Every level, errors included, goes to Logger.debug under this class's TAG, and the SDK's
	    // own tag argument is not used.
	    DramelinSDKLogger.setLogger(new com.dramelin.sdk.Logger() {
		
		@Override
		public void d(String tag, String msg) {
		    Logger.debug(TAG, msg);
		}
		
		@Override
		public void i(String tag, String msg) {
		    Logger.debug(TAG, msg);
		}
		@Override
		public void e(String tag, String msg) {
		    Logger.debug(TAG, msg);
		}
		
		@Override
		public void e(String tag, String msg, Throwable e) {
		    Logger.debug(TAG, msg);
		}

		@Override
		public void v(String tag, String msg) {
		    Logger.debug(TAG, msg);
		}

		@Override
		public void w(String tag, String msg) {
		    Logger.debug(TAG, msg);
		}
	    });
	}
}
