package com.dorrotro.android.client.fidoagentapi;

import java.util.HashMap;

/**
 * What an authentication or transaction returns: the session data and the user's profile data.
 */
public class AuthenticationData {
    public SessionData sessionData;
    public HashMap profileData;
}
