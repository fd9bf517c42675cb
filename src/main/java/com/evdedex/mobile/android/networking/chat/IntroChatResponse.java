/*
 * A plain holder for the chat server's answer to a chat request. It keeps the stream URL, post and
 * media URLs, the engagement id, the secure form URL and the cookie header, which later chat calls
 * read back. It has no logic or checks.
 */
package com.evdedex.mobile.android.networking.chat;

/**
 * The chat server's answer to a chat request: where to read events, post lines and upload media,
 * the engagement and its cookie.
 */
public class IntroChatResponse
{
    /**
     * The URL of the server-sent event stream that ChatEventStreamParser reads.
     */
    private String sseURL;
    private String type;
    private String postURL;
    private String mediaURL;
    private String engagementId;
    /**
     * The URL of the secure form, as used by ChatEntry's form lines.
     */
    private String pciFromUrl;
    /**
     * The cookie header to send back with later calls of this chat.
     */
    private String cookieHeader;

    public String getSseURL() { return sseURL; }
    public void setSseURL(String url) { this.sseURL = url; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setPostURL(String url) { this.postURL = url; }
    public String getMediaURL() { return mediaURL; }
    public void setMediaURL(String url) { this.mediaURL = url; }
    public String getEngagementId() { return engagementId; }
    public void setEngagementId(String id) { this.engagementId = id; }
    public String getPciFromUrl() { return pciFromUrl; }
    public void setPciFromUrl(String url) { this.pciFromUrl = url; }
    public String getCookieHeader() { return cookieHeader; }
    public void setCookieHeader(String header) { this.cookieHeader = header; }
}
