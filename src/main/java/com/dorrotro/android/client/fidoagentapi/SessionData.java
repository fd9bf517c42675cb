package com.dorrotro.android.client.fidoagentapi;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookies are keyed by name. A later value for the same name replaces the earlier one.
 */
public class SessionData {

    private HashMap<String, String> cookieValues;

    public SessionData() {
        cookieValues = new HashMap<>();
    }

    public String get(String cookieName) {
        return cookieValues.get(cookieName);
    }

    /**
     * The name must be present, because trimCookieAttributes does not accept a null value.
     */
    public String getCookieValue(String cookieName) {
        String cookieValue = get(cookieName);
        return trimCookieAttributes(cookieValue);
    }

    @NonNull
    public String getCookies() {
        StringBuilder sb = new StringBuilder();

        // Order follows HashMap iteration and is unspecified. For example, {a="1; Path=/", b="2"}
        // gives "a=1; b=2" or "b=2; a=1".
        for (Map.Entry<String, String> entry : cookieValues.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(trimCookieAttributes(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Create a new map based actual cookies
     * as a defensive measure to avoid
     * possible modifications outside this class
     * of the actual data
     *
     * @return map of cookies
     */
    @NonNull
    public Map<String, String> getMap() {
        Map<String, String> mapToReturn = new HashMap<>();
        mapToReturn.putAll(cookieValues);
        return mapToReturn;
    }

    public void put(String cookieName, String cookieValue) {
        cookieValues.put(cookieName, cookieValue);
    }

    public void putAll(HashMap<String, String> data) {
        if (data == null) {
            return;
        }
        cookieValues.putAll(data);
    }

    public void putCookies(List<String> rawCookies, List<String> controlList) {
        for (String cookie : rawCookies) {
            int paramOffset = cookie.indexOf(";");
            // The pair ends at the first ';'. When ';' is the first character, the whole string is
            // kept. For example, "SID=abc; Path=/" gives "SID=abc".
            String name_value = cookie.substring(0, paramOffset > 0 ? paramOffset : cookie.length());
            int id = name_value.indexOf("=");
            // Pairs with no '=' or an empty value are skipped.
            if (id == -1 || id == name_value.length() - 1) {
                continue;
            }
            String name = name_value.substring(0, id);

            // @ TODO Check for prefixes and set Domain and Path accordingly.
            // @ TODO set expiration date, so the Session would not expire, if the user leaves the app for too long
            // @ TODO check if cookie value complies to RFC

            if (controlList.contains(name)) {
                // The value starts after the first '=', so "a=b=c" stores name "a" with value
                // "b=c".
                String value = name_value.substring(name_value.indexOf("=") + 1, name_value.length());
                put(name, value);
            }
        }
    }

    public void putJsonObject(JSONObject json) throws JSONException {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // getString converts non-string JSON values to their string form. Existing entries
            // with the same key are overwritten.
            String value = json.getString(key);
            put(key, value);
        }
    }

    public int size() {
        return cookieValues.size();
    }

    /**
     * Until we start parsing and verifying cookie contents according to RFCs, we assume that
     * trailing attributes are not a part of cookie's value, and need to throw them away
     *
     * More specifically, see Section 4.1.1. "Syntax" of RFC6265
     *
     * set-cookie-header = "Set-Cookie:" SP set-cookie-string
     * set-cookie-string = cookie-pair *( ";" SP cookie-av )
     * cookie-pair       = cookie-name "=" cookie-value
     * cookie-name       = token
     * cookie-value      = *cookie-octet / ( DQUOTE *cookie-octet DQUOTE )
     * cookie-octet      = %x21 / %x23-2B / %x2D-3A / %x3C-5B / %x5D-7E
     *                     ; US-ASCII characters excluding CTLs,
     *                     ; whitespace DQUOTE, comma, semicolon,
     *                     ; and backslash
     *
     * cookie-av         = expires-av / max-age-av / domain-av / path-av / secure-av / httponly-av / extension-av
     * expires-av        = "Expires=" sane-cookie-date
     * sane-cookie-date is IMF date
     *
     * max-age-av        = "Max-Age=" non-zero-digit *DIGIT
     *
     * domain-av         = "Domain=" domain-value
     * domain-value      = <subdomain>                        ; defined in [RFC1034], Section 3.5, as
     *                                                      ; enhanced by [RFC1123], Section 2.1
     * path-av           = "Path=" path-value
     * path-value        = <any CHAR except CTLs or ";">
     * secure-av         = "Secure"
     * httponly-av       = "HttpOnly"
     *
     * extension-av      = <any CHAR except CTLs or ";">
     *
     * @param cookieValue to sanitize
     * @return sanitized cookie value
     */
    @NonNull
    private static String trimCookieAttributes(String cookieValue) {
        // For example, "abc; Path=/" gives "abc". A value without ';' is returned whole.
        int semiPos = cookieValue.indexOf(";");
        if (semiPos == -1) {
            semiPos = cookieValue.length();
        }
        return cookieValue.substring(0, semiPos);
    }
}
