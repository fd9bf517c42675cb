/*
 * Holds an access token, refresh token, token type and expiry date, parsed either from a token
 * reply or from the JSON this class writes. toJson stores the expiry as a formatted date, so
 * reading it back keeps the original expiry instead of recomputing it.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

final class AuthToken
{
    String accessToken;
    private String refreshToken;
    String tokenType;
    Date expirationDate;

    /**
     * Fields are filled in order, and a parse error only logs. For example, a reply missing
     * refresh_token still has accessToken set, but tokenType and expirationDate stay null.
     */
    AuthToken(JSONObject response)
    {
        try
        {
            accessToken = response.getString("access_token");
            refreshToken = response.getString("refresh_token");
            tokenType = response.getString("token_type");

            if (response.has("expirationDate"))
            {
                expirationDate = EngageUtil.parseDate(Constants.Engage.dateFormat, response.getString("expirationDate"));
            }
            else
            {
                // The expiry is counted from parse time. For example, expires_in of 3600 gives a
                // time 3,600,000 ms from now.
                expirationDate = new Date(System.currentTimeMillis() + response.getLong("expires_in") * 1000);
            }
        }
        catch (Exception e)
        {
            Log.e("ENGAGE-AuthToken", "Error parsing JSON Auth Token", e);
        }
    }

    /**
     * Checks only that an access token is present; expirationDate is not examined.
     */
    final boolean isValid()
    {
        return !TextUtils.isEmpty(accessToken);
    }

    final String toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("access_token", accessToken);
            json.put("refresh_token", refreshToken);
            json.put("token_type", tokenType);
            json.put("expirationDate", EngageUtil.formatDate(Constants.Engage.dateFormat, expirationDate));
        }
        catch (Exception e)
        {
           Log.e("ENGAGE-AuthToken", "Error creating JSON Auth Token", e);
        }

        return json.toString();
    }
}
