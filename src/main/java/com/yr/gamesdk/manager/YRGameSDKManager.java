/*
 * Singleton front for the game SDK. It checks app and Facebook ids when the application starts,
 * then registers with the SDK server to learn whether it may show its login, password and
 * floating-menu views. sdkInitialize must run first, because it creates the main Handler and
 * starts Facebook. Next, initCorrectionSDK stores the host Activity and posts the signed init
 * request, and the response sets the static sdkInitialized flag, packageName, the wflag value and
 * the screen orientation. The view-opening methods check sdkInitialized and use the stored
 * Activity, while logout and release tear down login state, dialogs, the floating menu and Google
 * purchase handling.
 */
package com.yr.gamesdk.manager;

import app.http.ApiUrls;
import app.http.RequestManager;
import app.http.ResultChecker;

import app.error.HttpResultListener;

import app.model.RequestParams;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import startup.StartupTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.yr.gamesdk.bean.BaseModel;
import com.yr.gamesdk.bean.FloatBean;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.bean.UserInfo;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.config.SuperTool;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.FacebookLoginHelper;
import com.yr.gamesdk.utils.FloatMenuHelper;
import com.yr.gamesdk.utils.GameSDKRuntimeException;
import com.yr.gamesdk.utils.ParamSigner;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.utils.payutils.GooglePurchaseUtil;

import dialog.AutoLoginDialog;
import dialog.ChangePasswordDialog;
import dialog.FindPasswordDialog;
import dialog.LoginDialog;
import dialog.RegisterDialog;
import dialog.WebDialog;

import storage2.MemberCache;
import storage2.UserPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class YRGameSDKManager {
    private static final String TAG = YRGameSDKManager.class.getSimpleName();

    /**
     * 横屏,游戏横版
     */
    public static final int ORIENTATION_LANDSCAPE = 1;

    /**
     * 竖屏 游戏竖版
     */
    public static final int ORIENTATION_PORTRAIT = 2;


    public static final String SDK_LAYOUT_PREFIX = "yr_sdk_";
    public static final int REQUEST_TYPE = 1;

    private static boolean sdkInitialized;// 是否初始化完成
    private static Handler mainHandler;
    private static YRGameSDKManager instance;
    private GameSDKUserBehaviorListener sdkUserBehaviorListener;
    public static final String SDK_VERSION = "2.2.2";  // SDK 版本号
    /**
     * Holds -1 until a successful init response stores the orientation, so callers must handle -1
     * as "unknown".
     */
    private static int mScreenOrientation = -1; // 当前设备的横竖屏
    private static boolean isDebugModel; // debug 模式


    private YRGameSDKManager() {
        SDKLoggerUtil.getLogger().i(TAG, "YRGameSDK--version:%s", SDK_VERSION);
    }


    /**
     * Creates the single instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each building a manager.
     */
    public static YRGameSDKManager getInstance() {
        if (instance == null) {
            synchronized (YRGameSDKManager.class) {
                if (instance == null) {
                    instance = new YRGameSDKManager();
                }
            }
        }
        return instance;
    }


    /**
     * Base64 of the SHA digest of the signing certificate. With several signatures only the last
     * one's digest is returned, and the result is null when the lookup fails. Base64.DEFAULT ends
     * the string with a newline.
     */
    public static String getKeyHash() {
        PackageInfo info;
        String keyHash = null;
        try {
            String pkg = ContextUtil.getApplicationContext().getPackageName();
            info = ContextUtil.getApplicationContext().getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Log.e("Package Name=", ContextUtil.getApplicationContext().getPackageName());
            for (Signature signature : info.signatures) {
                // The algorithm name "SHA" selects SHA-1 in the standard Java providers; a new
                // digest is made for each signature.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        return keyHash;
    }

    /**
     * Nothing is cached here: each call copies the current account name and sid from UserPrefs
     * into a new object.
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setAccounts(UserPrefs.getUserName());
        userInfo.setUserSID(UserPrefs.getUserSid());
        return userInfo;
    }

    public void dismissNetLoadDialog() {
        RequestManager.dismissDialog();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Writes the static field, so the value is shared by all callers and is replaced again
     * whenever sdkInitialize runs.
     */
    public void setMainHandler(Handler mainHandler) {
        YRGameSDKManager.mainHandler = mainHandler;
    }

    /**
     * sdk 初始化
     */
    public synchronized static void sdkInitialize(Application application) {
        // new Handler() binds to the calling thread's Looper, so this must run on the main thread
        // for the handler to post there.
        mainHandler = new Handler();
        String appId = GameSDKConfig.getInstance().getAppId();
        String appKey = GameSDKConfig.getInstance().getAppKey();
        // A missing app id or key throws before any Facebook setup, and sdkInitialized is reset so
        // an earlier success cannot remain.
        if (Utility.isNullOrEmpty(appId)||Utility.isNullOrEmpty(appKey)) {
            sdkInitialized = false;
            throw new GameSDKRuntimeException(
                    "A valid YRGameSDK app id must be set in the AndroidManifest.xml or set by calling GameSDKConfig.setAppId And   GameSDKConfig.AppKey" +
                            "before initializing the sdk.");
        }
        String fbApplicationId = GameSDKConfig.getInstance().getFbApplicationId();
        if (Utility.isNullOrEmpty(fbApplicationId)) {
            sdkInitialized = false;
            throw new FacebookException(
                    "A valid Facebook app id must be set in the AndroidManifest.xml or set by calling " +
                            "FacebookSdk.setApplicationId before initializing the sdk.");
        }
        // The Facebook app id is set before the Facebook SDK is initialized, and app events are
        // activated only after that initialization.
        FacebookSdk.setApplicationId(fbApplicationId);
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application, fbApplicationId);
        StartupTask.getInstance().start();
    }



    /**
     * Stays empty until an init response carries a non-empty package name; an empty one in a later
     * response leaves the old value.
     */
    private String packageName="";  //包名

    /**
     * Stays 0 until the init response carries a positive wflag; a zero or negative value keeps the
     * previous value.
     */
    private int currentGooglePayIsMormal = 0;  //  服务器返回的 wflag

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getCurrentGooglePayIsMormal() {
        return currentGooglePayIsMormal;
    }

    public void setCurrentGooglePayIsMormal(int currentGooglePayIsMormal) {
        this.currentGooglePayIsMormal = currentGooglePayIsMormal;
    }

    /**
     * Posts appId, type, SDK version and channelId, signed by ParamSigner, to the init URL with a
     * request dialog created on mActivity, so mActivity must be set first. Each branch of the
     * listener ends in exactly one call to callback.onInitialized.
     */
    private void correctionSDK(final InitializeCallback callback) {
        RequestParams request = new RequestParams();
        request.put("appId", GameSDKConfig.getInstance().getAppId());
        request.put("type", REQUEST_TYPE);
        request.put("version", SDK_VERSION);
        request.put("channelId", GameSDKConfig.getInstance().getChannelId());
        RequestParams params = ParamSigner.sign(request);
        RequestManager.create().setKeys(INIT_SDK_FLAG).createDialog(mActivity, false).setRequestParams(params).postAsync(ApiUrls.INIT_URL, new
                HttpResultListener() {
                    @Override
                    public void onHttpResult(String result, int requestCode, String[] keys, String msg) {
                        if (ResultChecker.checkResponse(result, requestCode, msg)) {
                            // The first key is the one given to setKeys, which shows that this
                            // answer belongs to the init request.
                            String key = keys[0];
                            if (INIT_SDK_FLAG.equals(key)) {
                                BaseModel baseModel = JSON.parseObject(result, new TypeReference<BaseModel>() {
                                });
                                if (baseModel != null) {
                                    // Package name and wflag are taken before the status is
                                    // checked, so they change even when the server reports
                                    // failure.
                                    if(!Utility.isNullOrEmpty(baseModel.getPackagename()))
                                    {
                                        packageName =baseModel.getPackagename();
                                    }

                                    if(baseModel.getWflag()>0)
                                    {
                                        currentGooglePayIsMormal = baseModel.getWflag();
                                    }


                                    // Only status 0 counts as success. The flag is set and the
                                    // callback fires before the orientation is read and stored, so
                                    // code inside onInitialized still sees the previous
                                    // orientation, which is -1 on the first run.
                                    if (baseModel.getStatus() == 0) {
                                        YRGameSDKManager.sdkInitialized = true;
                                        callback.onInitialized(true);
                                        int orientationType = getOrientation();
                                        SDKLoggerUtil.getLogger().e("screenOrientation:" + orientationType);
                                        setScreenOrientation(orientationType);
                                    } else {
                                        YRGameSDKManager.sdkInitialized = false;
                                        callback.onInitialized(false);
                                    }
                                } else {
                                    YRGameSDKManager.sdkInitialized = false;
                                    callback.onInitialized(false);
                                }
                            } else {
                                YRGameSDKManager.sdkInitialized = false;
                                callback.onInitialized(false);
                            }
                        } else {
                            YRGameSDKManager.sdkInitialized = false;
                            callback.onInitialized(false);
                        }
                    }
                });
    }

    /**
     * Request tag passed to setKeys and compared against keys[0] in the response.
     */
    private static final String INIT_SDK_FLAG = "init_sdk";
    private static final String FLOAT_FLAG = "float_flag";


    /**
     * 打开悬浮窗
     */
    public void openFloatView(String roleId, String serverId) {
        // Any menu already showing is removed first, so a failed or ignored request leaves no menu
        // on screen.
        destroyFloat();
        if (sdkInitialized) {
            // The floating menu needs a logged-in user id; without one the request is never sent.
            final String uid = UserPrefs.getUserId();
            if (Utility.isNullOrEmpty(uid)) {
                SDKLoggerUtil.getLogger().e(TAG, "need login");
                return;
            }
            RequestParams request = new RequestParams();
            request.put("appId", GameSDKConfig.getInstance().getAppId());
            request.put("type", REQUEST_TYPE);
            request.put("channelId", GameSDKConfig.getInstance().getChannelId());
            request.put("uid", uid);
            request.put("roleId", roleId);
            request.put("serverId", serverId);
            request.put("ext", "");
            RequestParams params = ParamSigner.sign(request);
            RequestManager.create().setKeys(FLOAT_FLAG).setRequestParams(params).

                    postAsync(ApiUrls.MOVE_URL, new HttpResultListener() {

                        @Override
                        public void onHttpResult(String result, int requestCode, String[] keys, String msg) {
                            // An empty result changes nothing. A parsed reply with status 1 and at
                            // least one item shows the menu, and any other parsed reply removes
                            // it. Note that this success code differs from the 0 used by init.
                            if (!Utility.isNullOrEmpty(result)) {
                                FloatBean entity = JSON.parseObject(result,
                                        FloatBean.class);
                                if (entity != null) {
                                    List<FloatBean.DataBean> dataBeanList = entity.getData();
                                    if (entity.getStatus() == 1 && dataBeanList != null && dataBeanList.size() > 0) {
                                        SDKLoggerUtil.getLogger().e("floatBean:" + entity.toString());
                                        // Dismisses any menu shown since the request started, for
                                        // example by an overlapping earlier call, before showing
                                        // the new list.
                                        destroyFloat();
                                        FloatMenuHelper.showFloatMenu(mActivity, dataBeanList);
                                    } else {
                                        destroyFloat();
                                    }
                                } else {
                                    SDKLoggerUtil.getLogger().e("parse object fail");
                                }
                            }
                        }
                    });

        } else {
            SDKLoggerUtil.getLogger().e(TAG, "SDK not initialized");
        }
    }

    /**
     * Shows the AutoLoginDialog for the last logged-in member when that member has a user name,
     * and returns true. A false result means no dialog was shown, because the SDK is not
     * initialized, there is no member, or the name is empty.
     */
    public boolean isCanAutoLoginView() {

        if (sdkInitialized) {
            Member member = MemberCache.getInstance().getLastLoginMember();
            if (member != null) {
                String userName = member.getUserName();
                if (!TextUtils.isEmpty(userName)) {
                    new AutoLoginDialog(mActivity, member);
                    return true;
                } else {
                    SDKLoggerUtil.getLogger().e(TAG, "还没登录过，不能弹出欢迎回来界面");
                }
            } else {
                SDKLoggerUtil.getLogger().e(TAG, "还没登录过，不能弹出欢迎回来界面");
            }

        } else {
            SDKLoggerUtil.getLogger().e(TAG, "SDK not initialized");
        }
        return false;
    }

    /**
     * 打开登录界面
     */
    public void openLoginView() {
        if (sdkInitialized) {
            new LoginDialog(mActivity);
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "SDK not initialized");
        }
    }

    /**
     * 打开修改密码页面
     */
    public void openChangePwdView() {
        if (sdkInitialized) {
            new ChangePasswordDialog(mActivity, UserPrefs.getUserName());
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "SDK not initialized");
        }
    }

    /**
     * Host activity from initCorrectionSDK; it is null until then and serves as the context for
     * the init request dialog, the login dialogs and the floating menu.
     */
    private Activity mActivity;

    /**
     * The activity is stored before the request because correctionSDK reads mActivity when it
     * builds the request dialog.
     */
    public void initCorrectionSDK(Activity activity, InitializeCallback callback) {
        mActivity = activity;
        correctionSDK(callback);
    }


    public void setSdkUserBehaviorListener(GameSDKUserBehaviorListener sdkUserBehaviorListener) {
        this.sdkUserBehaviorListener = sdkUserBehaviorListener;
    }

    /**
     * Throws when no listener was set, so setSdkUserBehaviorListener must be called before any
     * code asks for it.
     */
    public GameSDKUserBehaviorListener getSdkUserBehaviorListener() {
        if (sdkUserBehaviorListener == null) {
            throw new GameSDKRuntimeException("Uninitialized  GameSDKUserBehaviorListener ");
        }
        return sdkUserBehaviorListener;
    }

    /**
     * sdk 是否处于debug模式
     */
    public static boolean isIsDebugModel() {
        return isDebugModel;
    }

    public static void setIsDebugModel(boolean isDebugModel) {
        YRGameSDKManager.isDebugModel = isDebugModel;
    }


    /**
     * 获取sdk启动横屏 还是竖屏
     */
    public static int getScreenOrientation() {
        return mScreenOrientation;
    }


    /**
     * 设置是动横竖屏 属性
     */
    public void setScreenOrientation(int screenOrientation) {
        // Instance method writing a static field; a successful init response overwrites whatever
        // was set here.
        YRGameSDKManager.mScreenOrientation = screenOrientation;
    }


    /**
     * Routes the result by the flow recorded in SuperTool's pay type, either Facebook login or
     * Google Pay; any other value drops the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SuperTool.getInstance().getPayType() == GameSDKConfig.ActivityResultType.FACEBOOK_LOGIN) {
            FacebookLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (SuperTool.getInstance().getPayType() == GameSDKConfig.ActivityResultType.GooglePay) {
            GooglePurchaseUtil.getInstance().onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Maps the Android orientation to the SDK constants, whose numbers are swapped: Configuration
     * portrait (1) becomes ORIENTATION_PORTRAIT (2), and landscape (2) becomes
     * ORIENTATION_LANDSCAPE (1). Any other value, such as undefined, stays -1.
     */
    public static int getOrientation() {
        int orientationType = -1;
        int orientation = ContextUtil.getApplicationContext().getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                orientationType = ORIENTATION_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                orientationType = ORIENTATION_LANDSCAPE;
                break;
        }

        return orientationType;
    }

    /**
     * 注销帐号
     */
    public void logout() {
        // Clears the last-login member first, so isCanAutoLoginView no longer offers the old
        // account, then signs out of Facebook, clears stored prefs and removes the menu.
        MemberCache.getInstance().clearLastLogin();  //  切换帐号 清除上一次登录游戏缓存
        FacebookLoginHelper.getInstance().logOut();
        UserPrefs.clearAll();
        destroyFloat();
    }

    /**
     * Dismisses every SDK dialog and the floating menu and shuts down Google purchase handling.
     * Unlike logout, it leaves stored login data and sdkInitialized unchanged.
     */
    public void release() {
        ChangePasswordDialog.dismissDialog();
        AutoLoginDialog.dismissDialog();
        WebDialog.dismissDialog();
        RegisterDialog.dismissDialog();
        FindPasswordDialog.dismissDialog();
        LoginDialog.dismissDialog();
        destroyFloat();
        GooglePurchaseUtil.getInstance().onDestroy();
    }


    public void destroyFloat() {
        FloatMenuHelper.dismissFloatMenu();
    }

    public void hideFloat() {
        FloatMenuHelper.hideFloatMenu();
    }

    /**
     * Called once per initCorrectionSDK, with true only when the server returns status 0.
     */
    public interface InitializeCallback {
        void onInitialized(boolean isSuccess);
    }

}
