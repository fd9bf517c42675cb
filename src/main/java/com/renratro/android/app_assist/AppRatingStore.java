package com.renratro.android.app_assist;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts the server's rating details on an app: its privacy impact (0-10), the privacy groups it
 * falls in and whether it is flagged as reaching private data. No details leave the app unrated
 * (impact 0, no group), which the screens show as "rating in progress".
 */
public final class AppRatingStore
{
    private AppRatingStore()
    {
    }

    public static void applyRating(InstalledApp app, JSONObject details)
    {
        if (details == null)
        {
            return;
        }
        app.setPrivacyImpact(details.optInt("impact", 0));
        if (details.optInt("notable", 0) == 1)
        {
            app.markPrivacyFlagged();
        }
        JSONArray groups = details.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++)
        {
            String group = groups.optString(i);
            if ("Communication".equals(group)) app.markCommunication();
            else if ("Location".equals(group)) app.markLocation();
            else if ("IdentityInfo".equals(group)) app.markIdentity();
            else if ("Resource".equals(group)) app.markResource();
            else if ("Games".equals(group)) app.markGames();
            else if ("Networking".equals(group)) app.markNetworking();
            else if ("Navigation".equals(group)) app.markNavigation();
            else if ("Other".equals(group)) app.markOther();
        }
    }
}
