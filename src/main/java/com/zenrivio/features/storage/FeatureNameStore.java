package com.zenrivio.features.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

/**
 * The names of the features of the list last read, in its order.
 */
public class FeatureNameStore {
    private final SharedPreferences mPrefs;

    public FeatureNameStore(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("features", Context.MODE_PRIVATE);
    }

    public void save(List<String> names) {
        mPrefs.edit().putString("names", TextUtils.join(",", names)).apply();
    }
}
