// Stand-in for Facebook SDK's AccessToken: a signed-in user's token, and the current one.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    // Every tracking AccessTokenTracker hears the change.
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Trackers hear the change at once on the calling thread; unlike the SDK, the token lives
        // only in memory and is not saved across app restarts.
        for (AccessTokenTracker tracker : new ArrayList<>(AccessTokenTracker.tracking)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    public static void expireCurrentAccessToken() {
        if (current != null) {
            setCurrentAccessToken(new AccessToken(current.token, current.applicationId, current.userId, new Date()));
        }
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
