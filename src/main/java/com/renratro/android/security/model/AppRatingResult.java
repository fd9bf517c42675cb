package com.renratro.android.security.model;

import org.json.JSONObject;

/**
 * The security server's rating of one app: the APK hash it knows the app by, the privacy category
 * text (for example "{Identity:contacts,Location:gps}") and the rating's details (privacy impact
 * 0-10 and the privacy groups the app falls in).
 */
public class AppRatingResult
{
    private String hash;
    private String category;
    private JSONObject ratingDetails;

    public AppRatingResult()
    {
    }

    public AppRatingResult(String hash, String category, JSONObject ratingDetails)
    {
        this.hash = hash;
        this.category = category;
        this.ratingDetails = ratingDetails;
    }

    public String getHash()
    {
        return hash;
    }

    public String getCategory()
    {
        return category;
    }

    public JSONObject getRatingDetails()
    {
        return ratingDetails;
    }
}
