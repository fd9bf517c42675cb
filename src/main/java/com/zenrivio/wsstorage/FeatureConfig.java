package com.zenrivio.wsstorage;

import android.content.Context;

/**
 * A feature whose availability follows the licence's feature masks.
 */
public interface FeatureConfig {
    boolean isEnabled(Context context);

    boolean isDisplayed(Context context);

    boolean isPremium(Context context);
}
