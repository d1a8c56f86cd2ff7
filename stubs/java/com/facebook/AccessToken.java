// Plain stand-in for the Facebook SDK's AccessToken (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

/**
 * A token string and the id of the user it belongs to. The current token is set by a successful
 * login result and cleared by LoginManager.logOut().
 */
public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
