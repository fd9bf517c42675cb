package com.ixsarix.managers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenrivio.ixsarix.resources.R;

/**
 * The branding's images.
 */
public class BrandingManager {

	/** The image of the given kind (2: the lock screen's banner). */
	public static Drawable getImage(Context context, int kind) {
		return kind == 2 ? context.getDrawable(R.drawable.antitheft_lock_banner) : null;
	}

	/** Forgets the branding that came with the device ("branding.oem"). */
	public static void clearOemData(Context context) {
		((com.zenrivio.android.storage.ConfigFile) new com.zenrivio.android.storage.ConfigStorage(context)
				.getStorage("branding.oem")).edit().clear().commit();
	}
}
