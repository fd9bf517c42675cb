package com.renratro.android.security.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.security.model.AppRatingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a cloud consultation: each app's category as the catalog server rated it (apps
 * with no rating are left out). Saving replaces the verdict kept before.
 */
class CloudVerdict {
	private final Context context;
	private final Map<String, String> categories = new HashMap<String, String>();

	CloudVerdict(Context context) {
		this.context = context.getApplicationContext();
	}

	void add(String packageName, AppRatingResult result) {
		if (result != null && result.getCategory() != null) {
			categories.put(packageName, result.getCategory());
		}
	}

	void save() {
		SharedPreferences.Editor editor = context.getSharedPreferences("cloud_verdict", Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, String> entry : categories.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.apply();
	}
}
