package com.facebook;

import java.util.ArrayList;

// Stand-in for the Facebook SDK's AccessToken: a token string, and the current token of the
// device, which is whatever was last given to setCurrentAccessToken (none at start).
public class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    // Live trackers are told of the change.
    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Trackers are told here at once, even when the token is unchanged, unlike the Facebook
        // SDK, which tells them by a local broadcast and only when the token changes.
        AccessToken old = current;
        current = accessToken;
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(AccessTokenTracker.TRACKERS)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
