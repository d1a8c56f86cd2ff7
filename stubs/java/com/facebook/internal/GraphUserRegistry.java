// Plain stand-in for the Facebook Graph API's user records (not the real thing), used because the
// real Facebook SDK and servers can't be had here.
package com.facebook.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an access token to the {id, name} of its user. Filled by successful login results and read
 * by GraphRequest's "me" request.
 */
public final class GraphUserRegistry {
    private static final Map<String, String[]> USERS = new HashMap<String, String[]>();

    private GraphUserRegistry() {
    }

    public static synchronized void putUser(String token, String userId, String userName) {
        USERS.put(token, new String[]{userId, userName});
    }

    /**
     * Returns {id, name}, or null for an unknown token.
     */
    public static synchronized String[] getUser(String token) {
        String[] user = USERS.get(token);
        return user == null ? null : user.clone();
    }
}
