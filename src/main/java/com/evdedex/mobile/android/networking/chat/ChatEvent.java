/*
 * Base of a chat request: subclasses give the URL and may override the body getter and the no-op
 * success and error hooks; the cookie header stays with the event and can be replaced after
 * construction.
 */
package com.evdedex.mobile.android.networking.chat;

import org.json.JSONException;

public abstract class ChatEvent {

    private String postBody;
    private String cookieHeader;

    protected ChatEvent(String cookieHeader) {
        this.cookieHeader = cookieHeader;
        this.postBody = "";
    }

    protected ChatEvent(String postBody, String cookieHeader) {
        this.cookieHeader = cookieHeader;
        this.postBody = postBody;
    }

    public abstract String getUrl();

    public String getPostBody() throws JSONException {
        return this.postBody;
    }

    public void doOnSuccess() {
    }

    public void doOnError() {
    }

    public String getCookieHeader() {
        return cookieHeader;
    }

    public void setCookieHeader(String cookieHeader) {
        this.cookieHeader = cookieHeader;
    }
}
