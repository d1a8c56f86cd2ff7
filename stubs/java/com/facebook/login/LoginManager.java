// Plain stand-in for the Facebook SDK's LoginManager (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.RequestCodeCallbacks;
import com.facebook.internal.GraphUserRegistry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Login starts FacebookActivity for LOGIN_REQUEST_CODE. The result that comes back through
 * CallbackManager.onActivityResult decides: RESULT_OK with EXTRA_ACCESS_TOKEN (plus EXTRA_USER_ID,
 * EXTRA_USER_NAME) is a success, RESULT_CANCELED a cancel, anything else (no token, EXTRA_ERROR,
 * another result code) an error.
 */
public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.EXTRA_ACCESS_TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.EXTRA_USER_ID";
    public static final String EXTRA_USER_NAME = "com.facebook.login.EXTRA_USER_NAME";
    public static final String EXTRA_ERROR = "com.facebook.login.EXTRA_ERROR";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.EXTRA_PERMISSIONS";

    private static volatile LoginManager instance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof RequestCodeCallbacks)) {
            throw new FacebookException("CallbackManager must come from CallbackManager.Factory");
        }
        ((RequestCodeCallbacks) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new RequestCodeCallbacks.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return handleResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Unlike the SDK, this passes publish permissions through instead of throwing a
     * FacebookException for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        if (permissions != null) {
            intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // The SDK also clears the current Profile and authentication token; this stub clears only
        // the access token.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean handleResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode != Activity.RESULT_OK) {
            error = "Unexpected login result code: " + resultCode;
        } else if (error == null && TextUtils.isEmpty(token)) {
            error = "Login result carries no access token";
        }
        if (error != null) {
            if (callback != null) {
                callback.onError(new FacebookException(error));
            }
            return true;
        }
        String userId = data.getStringExtra(EXTRA_USER_ID);
        AccessToken accessToken = new AccessToken(token);
        AccessToken.setCurrentAccessToken(accessToken);
        if (!TextUtils.isEmpty(userId)) {
            GraphUserRegistry.putUser(token, userId, data.getStringExtra(EXTRA_USER_NAME));
        }
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
