/*
 * Converts one app index entry between a JSONObject and plain fields. fromJson requires id,
 * smartLinkUrl, title and description, and returns null when any required field is missing. It
 * turns a comma string of keywords into an array. toJson writes the fields back and joins the
 * keywords with commas again.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

final class AppIndexItem {
    String id;
    String smartLinkUrl;
    String title;
    String description;
    String[] keywords;
    String imageUrl;
    String contentUrl;

     /**
      * getString throws when a required key is absent, and the catch then returns null. imageUrl
      * and contentUrl come from optString, so a missing value becomes "". Keywords are split on
      * commas only, so "news, sport" gives "news" and " sport" with its leading space kept.
      */
     static AppIndexItem fromJson(JSONObject jsonObject) {
        AppIndexItem appItem = new AppIndexItem();
        try {
            appItem.id = jsonObject.getString("id");
            appItem.smartLinkUrl = jsonObject.getString("smartLinkUrl");
            appItem.title = jsonObject.getString("title");
            appItem.description = jsonObject.getString("description");

            if (jsonObject.has("keywords")) {
                appItem.keywords = jsonObject.getString("keywords").split(",");
            }

            appItem.imageUrl = jsonObject.optString("imageUrl");
            appItem.contentUrl = jsonObject.optString("contentUrl");
        } catch (Exception e) {
            Log.e("ENGAGE-AppIndexItem", "Error parsing App Index Item", e);
            return null;
        }
        return appItem;
    }

    final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", id);
            jsonObject.put("smartLinkUrl", smartLinkUrl);
            jsonObject.put("title", title);
            jsonObject.put("description", description);

            // A null or empty keyword array leaves the "keywords" key out, so fromJson later
            // leaves the array null.
            if (keywords != null && keywords.length > 0) {
                jsonObject.put("keywords", TextUtils.join(",", keywords));
            }

            jsonObject.put("imageUrl", imageUrl);
            jsonObject.put("contentUrl", contentUrl);

        } catch (Exception e) {
            Log.e("ENGAGE-AppIndexItem", "Error populating App Index item", e);
        }
        return jsonObject;
    }
}
