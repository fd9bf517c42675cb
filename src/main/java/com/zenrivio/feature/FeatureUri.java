package com.zenrivio.feature;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.license.LicenseManager;

import java.util.Locale;

/**
 * A feature named in XML or a string resource (its name is the last word of the text, as in
 * "feature://vsm" or "Feature vsm"), checked against the licence. No name means no gate.
 */
public class FeatureUri {
    public static final FeatureUri DEFAULT = new FeatureUri(null, null);

    private final Context mContext;
    private final String mFeature;

    public FeatureUri(Context context, String uri) {
        mContext = context != null ? context.getApplicationContext() : null;
        mFeature = parse(uri);
    }

    private static String parse(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        String[] words = uri.trim().split("[/:\\s]+");
        String name = words.length > 0 ? words[words.length - 1] : "";
        return name.isEmpty() ? null : name.toLowerCase(Locale.US);
    }

    public String getFeature() {
        return mFeature;
    }

    public boolean isLicensed() {
        return mFeature == null || mContext == null
                || new LicenseManager(mContext).isFeatureEnabled(mFeature);
    }

    public boolean isEnabled() {
        return isLicensed();
    }

    public boolean isAvailable() {
        return isLicensed();
    }

    /** A gated feature is shown whether or not it is licensed (as a premium one if not). */
    public boolean isVisible() {
        return true;
    }

    public boolean isPremium() {
        return !isLicensed();
    }
}
