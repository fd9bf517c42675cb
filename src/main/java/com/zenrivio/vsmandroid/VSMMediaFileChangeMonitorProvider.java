/*
 * Reports media file change monitoring as supported only when the base provider supports it and
 * the oas_file_scan_enable preference is on, with true passed as the fallback for that preference.
 * Both constructors keep the application context of the given context for that preference read.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.capability.media.MediaFileChangeMonitorProvider;
import com.zenrivio.vsm.storage.PrefsReader;

/**
 * Check media file change monitor is enabled
 */
public class VSMMediaFileChangeMonitorProvider extends MediaFileChangeMonitorProvider {

	private Context mContext = null;

	public VSMMediaFileChangeMonitorProvider(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	public VSMMediaFileChangeMonitorProvider(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		mContext = context.getApplicationContext();
	}

	@Override
	public boolean isSupported() {
		boolean prefEnabled = PrefsReader.getBoolean(mContext, "oas_file_scan_enable", true);
		if (Logger.isLoggable("VSMMediaFileChangeMonitorProvider", Log.DEBUG))
			Logger.d("VSMMediaFileChangeMonitorProvider", "is enabled:" + prefEnabled);
		// The logged value is the preference alone, taken before the base check is combined with
		// it.
		return super.isSupported() && prefEnabled;
	}
}
