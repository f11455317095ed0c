package com.facebook;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction until
// stopTracking, and hears every AccessToken.setCurrentAccessToken.
public abstract class AccessTokenTracker {

    static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        TRACKERS.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        TRACKERS.remove(this);
    }
}
