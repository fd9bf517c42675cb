package com.dramelin.sdk.objects;

/**
 * What the user signs in with: the token that the app's server issued.
 */
public class LoginData {
    private final String token;

    public LoginData(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
