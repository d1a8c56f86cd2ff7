/*
 * Runs a Facebook sign-in for the game SDK and reports the outcome to the SDK's user-behavior
 * listener. One shared instance holds the activity, the Facebook callback manager and a single
 * LoginResult that every step fills in. When a Facebook sid is stored, login asks the server to
 * verify it. Otherwise, or when that check is rejected, the Facebook login screen opens, its
 * callback fetches id and name from the Graph API, and requestFacebookLogin posts them to the
 * server. onHttpResult handles both server replies and saves uid and sid to UserPrefs, and
 * notifyLoginResult hands loginResult to the listener on the UI thread.
 */
package com.yr.gamesdk.utils;

import app.error.HttpResultListener;
import app.http.ApiUrls;
import app.http.RequestManager;
import app.http.ResultChecker;
import app.model.RequestParams;
import storage2.MemberCache;
import storage2.UserPrefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.config.SuperTool;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper implements HttpResultListener {
    /**
     * Created lazily by getInstance, so every SDK caller shares one object and its activity and
     * loginResult carry over between calls.
     */
    private static FacebookLoginHelper instance = null;
    private static final String TAG = FacebookLoginHelper.class.getSimpleName();
    /**
     * Replaced by each initLoginCallback; while it is null, onActivityResult forwards nothing.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    /**
     * Rebuilt by each startFacebookLogin and written by the Facebook callbacks and onHttpResult;
     * values set earlier in a flow, such as accounts from the Graph reply, stay unless a later
     * step overwrites them.
     */
    private LoginResult loginResult;
    private GameSDKUserBehaviorListener behaviorListener;
    private Activity activity;
    /**
     * The Facebook sid saved after the last successful server login, read by startFacebookLogin;
     * an empty value makes login open Facebook instead of verifying.
     */
    private String sid = "";

    /**
     * Fields asked of the Graph /me request; onCompleted reads exactly these two keys.
     */
    private static final String REQUEST_FIELDS = "id,name";
    /**
     * Passed through setKeys with each request; onHttpResult compares actions[0] with these two
     * keys to tell which reply arrived.
     */
    private static final String FACEBOOK_LOGIN_ACTION = "FacebookLogin";
    private static final String VERIFY_SID_ACTION = "VerifySid";


    private FacebookLoginHelper() {
    }

    /**
     * Double-checked creation under the class lock; after the first call the same instance is
     * returned without taking the lock.
     */
    public static FacebookLoginHelper getInstance() {
        if (instance == null) {
            synchronized (FacebookLoginHelper.class) {
                if (instance == null) {
                    instance = new FacebookLoginHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before login() and before onActivityResult is forwarded, since it sets activity and
     * callbackManager. activity is assigned before logOut because logOut only logs when activity
     * is null.
     */
    public void startFacebookLogin(Activity activity) {
        this.activity = activity;
        // With no stored Facebook sid, any open Facebook session is ended so login starts fresh.
        sid = UserPrefs.getFbUserSid();
        if (Utility.isNullOrEmpty(sid)) {
            logOut();
        }
        SDKLoggerUtil.getLogger().e(TAG, "beginFacebookLogin init");
        // Each call makes a new CallbackManager, a new LoginResult and a new registered callback.
        initLoginCallback();
    }

    /**
     * 校验上次成功登录的Facebook sid 接口
     */
    private void verifySid(String fbSid) {
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("sid", fbSid);
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());
        params.put("ext", "");
        RequestParams requestParams = ParamSigner.sign(params);
        // The reply reaches onHttpResult under VERIFY_SID_ACTION; unlike requestFacebookLogin,
        // this request sets no dialog.
        RequestManager.create()
                .setKeys(VERIFY_SID_ACTION)
                .setRequestParams(requestParams)
                .postAsync(ApiUrls.VERIFY_SID_URL, this);
    }

    private void initLoginCallback() {
        // Read once here, so a listener set on YRGameSDKManager later is only seen after the next
        // startFacebookLogin.
        behaviorListener = YRGameSDKManager.getInstance().getSdkUserBehaviorListener();
        loginResult = new LoginResult();
        callbackManager = CallbackManager.Factory.create();
        FacebookCallback<com.facebook.login.LoginResult> facebookCallback = new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult facebookLoginResult) {
                // This success covers only the Facebook step; the Graph callback or onHttpResult
                // can still set failure before the listener hears anything.
                loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                loginResult.setImpResultStatus("onSuccess");
                AccessToken accessToken = facebookLoginResult.getAccessToken();
                // The access token becomes the user sid, which requestFacebookLogin then sends as
                // nsid.
                UserPrefs.setUserSid(accessToken.getToken());
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // Without a JSON object from Graph, no server login follows and the
                        // login fails.
                        if (jsonObject != null) {
                            SDKLoggerUtil.getLogger().e(TAG, "JSONObject:" + jsonObject);
                            String userId = jsonObject.optString("id");
                            String name = jsonObject.optString("name");
                            SDKLoggerUtil.getLogger().e(TAG, "name:%s,userid:%s", name, userId);
                            // requestFacebookLogin reads this id as nuid; the name may later be
                            // replaced by the server account in onHttpResult.
                            UserPrefs.setUserId(userId);
                            UserPrefs.setUserName(name);
                            loginResult.setAccounts(name);
                            requestFacebookLogin();
                        } else {
                            loginResult.setImpResultStatus("onError:");
                            loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                            notifyLoginResult();
                        }
                    }
                });
                // Limits the /me request to REQUEST_FIELDS; onCompleted runs later, after
                // executeAsync returns.
                Bundle parameters = new Bundle();
                parameters.putString("fields", REQUEST_FIELDS);
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                loginResult.setImpResultStatus("onCancel");
                loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_CANCEL);
                loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                loginResult.setBindUser(false);
                // The toast needs a live activity, but notifyLoginResult runs either way.
                if (activity != null && !activity.isFinishing()) {
                    String s = activity.getString(R.string.yr_sdk_login_cancel);
                    SDKLoggerUtil.getLogger().e(TAG, s);
                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                }
                notifyLoginResult();
            }

            @Override
            public void onError(FacebookException exception) {
                loginResult.setImpResultStatus("onError:");
                loginResult.setErrorInfo(exception.getMessage());
                loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                loginResult.setBindUser(false);
                if (activity != null && !activity.isFinishing()) {

                    String s = activity.getString(R.string.yr_sdk_login_error);
                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                    SDKLoggerUtil.getLogger().e(TAG, s + exception.getMessage());
                }
                notifyLoginResult();
            }
        };
        // Facebook results only reach this callback when the host forwards them through
        // onActivityResult to callbackManager.
        getLoginManager().registerCallback(callbackManager, facebookCallback);
    }

    /**
     * 请求用户登录接口
     * 请求返回后通知游戏层登录结果
     */
    public void requestFacebookLogin() {
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type", 1);
        // nuid and nsid are the Graph id and access token stored by the success callback just
        // before this runs.
        params.put("nuid", UserPrefs.getUserId());
        params.put("nsid", UserPrefs.getUserSid());
        params.put("userType", "2");
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());
        params.put("ext", "");
        RequestParams requestParams = ParamSigner.sign(params);
        // createDialog(activity, false) is set on this request only; the reply reaches
        // onHttpResult under FACEBOOK_LOGIN_ACTION.
        RequestManager.create()
                .setKeys(FACEBOOK_LOGIN_ACTION)
                .createDialog(activity, false)
                .setRequestParams(requestParams)
                .postAsync(ApiUrls.GUEST_URL, this);
    }

    /**
     * With a stored sid the server check runs instead of opening Facebook. A failed check falls
     * back to logOut plus requestPermissions in onHttpResult.
     */
    public void login() {
        // sid here is the value read by startFacebookLogin, so calling login before it sees the
        // initial empty string and opens Facebook.
        if (Utility.isNullOrEmpty(sid)) {
            requestPermissions();
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "requestSessionVerifySid");
            verifySid(sid);
        }
    }

    private void requestPermissions() {
        if (activity != null) {
            // Records FACEBOOK_LOGIN as the pending activity-result type in SuperTool before the
            // login screen opens.
            SuperTool.getInstance().setPayType(GameSDKConfig.ActivityResultType.FACEBOOK_LOGIN);
            final List<String> permissionNeeds = Arrays
                    .asList("public_profile");
            SDKLoggerUtil.getLogger().e(TAG, "LoginFaceBook");
            // Only public_profile is requested; the outcome returns through the activity and
            // onActivityResult to the registered callback.
            LoginManager.getInstance().logInWithReadPermissions(
                    activity, permissionNeeds);
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "not set activity");
        }
    }


    public void logOut() {
        // Without an activity no Facebook logout happens; only a log line is written.
        if (activity != null) {
            SDKLoggerUtil.getLogger().e("logout facebook");
            getLoginManager().logOut();
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "not set activity");
        }
    }

    private LoginManager getLoginManager() {
        // Cached on first use so registerCallback and logOut act on the same manager.
        if (loginManager == null)
            loginManager = LoginManager.getInstance();
        return loginManager;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            // Must be called from the host activity's onActivityResult; results arriving before
            // startFacebookLogin are dropped.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onHttpResult(String response, int statusCode, String[] actions, String errorMessage) {
        // ResultChecker judges response, status code and error message together; false takes the
        // else branch at the end.
        boolean res = ResultChecker.checkResponse(response, statusCode, errorMessage);
        if (res) {
            //处理facebookLogin response:
            try {
                JSONObject json = new JSONObject(response);
                if (json != null) {
                    // actions[0] holds the key given to setKeys by verifySid or
                    // requestFacebookLogin.
                    if (VERIFY_SID_ACTION.equals(actions[0])) {
                        // The cached Member is found by the user name in UserPrefs, which an
                        // earlier server login stored through saveMember.
                        Member member = MemberCache.getInstance().findMember(UserPrefs.getUserName());
                        if (member != null) {
                            loginResult.setBindUser(member.isOtherUserBinding());
                            loginResult.setAccounts(member.getUserName());
                            // The field sid, the one just verified, is reported and kept as the
                            // Facebook sid.
                            loginResult.setUserSID(sid);
                            loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                            loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                            loginResult.setImpResultStatus("onSuccess");
                            // getString throws when a key is missing. The catch below then
                            // reports the login as failed.
                            String uid = json.getString("uid");
                            if (!TextUtils.isEmpty(uid)) {
                                UserPrefs.setUserId(uid);
                                UserPrefs.setFbUserId(uid);
                            }
                            UserPrefs.setFbUserSid(sid);
                        }
                    } else if (FACEBOOK_LOGIN_ACTION.equals(actions[0])) {
                        // A missing account or flag key throws and ends as a failed login in the
                        // catch; an empty value only skips the name and binding updates.
                        String userName = json.getString("account");
                        String flag = json.getString("flag");
                        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(flag)) {
                            UserPrefs.setUserName(userName);
                            loginResult.setAccounts(userName);
                            // Example: flag "1" marks the account as bound to another user; any
                            // other value, including "0", counts as unbound.
                            boolean hasOtherUserBinding = flag.equals("1");
                            MemberCache.getInstance().saveMember(userName, "", MemberCache.TYPE_THIRD_PARTY, hasOtherUserBinding);
                            loginResult.setBindUser(hasOtherUserBinding);
                        }
                        loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                        loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                        loginResult.setImpResultStatus("onSuccess");
                        String uid = json.getString("uid");
                        if (!TextUtils.isEmpty(uid)) {
                            UserPrefs.setUserId(uid);
                            UserPrefs.setFbUserId(uid);
                        }
                        // This local sid is the server's new value, not the field; it replaces
                        // both the user sid and the Facebook sid.
                        String sid = json.getString("sid");
                        if (!TextUtils.isEmpty(sid)) {
                            UserPrefs.setUserSid(sid);
                            UserPrefs.setFbUserSid(sid);
                            loginResult.setUserSID(sid);
                        }
                    }
                    // Both successful replies share this toast, the AppsFlyer af_login event and
                    // the final notification.
                    if (activity != null && !activity.isFinishing()) {
                        String s = activity.getString(R.string.yr_sdk_loginsuccess);
                        AppsFlyerLib.getInstance().trackEvent(activity, "af_login", null);

                        SDKLoggerUtil.getLogger().e(TAG, s);
                        Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                    }
                    notifyLoginResult();
                }
            } catch (Exception e) {
                loginResult.setImpResultStatus("onError:");
                loginResult.setErrorInfo(e.getMessage());
                loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                notifyLoginResult();
            }
        } else {
            // A rejected stored sid is not reported to the game; the Facebook session is ended and
            // the login screen opens instead.
            if (VERIFY_SID_ACTION.equals(actions[0])) {
                logOut();
                requestPermissions();
            } else {
                // A failed server login is reported with the fixed error text and a toast.
                loginResult.setImpResultStatus("onError:");
                loginResult.setErrorInfo("sever fail");
                loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.FACEBOOK);
                loginResult.setBindUser(false);
                if (activity != null && !activity.isFinishing()) {
                    String s = activity.getString(R.string.yr_sdk_login_error);
                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                }
                notifyLoginResult();
            }
        }

    }

    private void notifyLoginResult() {
        if (activity != null) {
            // The Runnable reads loginResult when it runs; with no activity or no listener the
            // result is dropped silently.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (behaviorListener != null) {
                        behaviorListener.onLogin(loginResult);
                    }
                }
            });
        }
    }
}
