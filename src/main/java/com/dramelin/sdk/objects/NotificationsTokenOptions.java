package com.dramelin.sdk.objects;

/**
 * The push token that chat messages are sent to, and the app that owns it.
 */
public class NotificationsTokenOptions {
    private final String token;
    private final String packageName;

    public NotificationsTokenOptions(String token, String packageName) {
        this.token = token;
        this.packageName = packageName;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }
}
