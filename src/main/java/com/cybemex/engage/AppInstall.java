/*
 * Holds an install's type, date and optional smart link, built from a request, from a link and
 * date, or from the JSON that toJson writes.
 */
package com.cybemex.engage;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked install or update of the app and the smart link that led to it, if any.
 */
final class AppInstall {
    EngageInstallType installType;
    private final Date installDate;
    private final SmartLink smartLink;

    AppInstall(AppInstallRequest request) {
        installType = request.installType;
        installDate = request.installDate;
        // A link is made only for a non-empty smart link id; a null or empty id leaves smartLink
        // null.
        smartLink = request.smartLinkId != null && !request.smartLinkId.isEmpty() ? new SmartLink(request) : null;
    }

    /**
     * installType is not set here and stays null until assigned, in which case toJson writes the
     * text "null".
     */
    AppInstall(SmartLink smartLink, Date installDate) {
        this.smartLink = smartLink;
        this.installDate = installDate;
    }

    private AppInstall(EngageInstallType installType, Date installDate, SmartLink smartLink) {
        this.installType = installType;
        this.installDate = installDate;
        this.smartLink = smartLink;
    }

    static AppInstall fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONObject link = object.optJSONObject("smartLink");
        return new AppInstall(EngageInstallType.parse(object.getString("installType")),
                new Date(object.getLong("installDate")), link != null ? new SmartLink(link, null) : null);
    }

    Date getInstallDate() {
        return installDate;
    }

    EngageInstallType getInstallType() {
        return installType;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("installType", String.valueOf(installType));
            json.put("installDate", installDate.getTime());
            // A null value makes JSONObject.put remove the key, so an install without a link has
            // no smartLink field, and fromJson reads it back as null.
            json.put("smartLink", smartLink != null ? smartLink.toJson() : null);
        } catch (JSONException e) {
            android.util.Log.e("ENGAGE-AppInstall", "Error creating JSON App Install", e);
        }
        return json;
    }
}
