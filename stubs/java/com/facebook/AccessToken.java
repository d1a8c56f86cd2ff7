// Plain stand-in for the Facebook SDK's AccessToken (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

/**
 * A token string; its user is kept by GraphUserRegistry. The current token is set by a successful
 * login result and cleared by LoginManager.logOut().
 */
public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    /**
     * Keeps only the token; Facebook's also holds the user id and expiry.
     */
    private final String token;

    public AccessToken(String token) {
        this.token = token;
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
