/*
 * Holds SDK-wide settings in one lazily created instance per process. The package name and channel
 * come from the manifest when the instance is built, while the app ID, key, Facebook ID and server
 * address arrive later through init or the setters. Building the instance also starts a background
 * thread that fetches the advertising ID, Base64-encodes it, and saves it both to UserPrefs and to
 * the field. getInstance needs ContextUtil to already hold an application context, because the
 * constructor calls getPackageName on it.
 */
package com.yr.gamesdk.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.HostIpUtil;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;
import com.yr.gamesdk.utils.Utility;

import storage2.UserPrefs;

/**
 * 配置信息
 */

public class GameSDKConfig {
    /**
     * 充值界面返回码
     */
    public static final int TOP_UP_HELP_REQUEST_CODE = 1000;
    public static final int TOP_UP_HELP_RESULT_CODE = 10011;

    public static final String TOP_UP_HELP_RESULT_DATA_KEY = "payResultJson";

    /**
     * 正式服务器
     */
    public static final String LINE_APP_URL = "https://sdk.example/sdk";
    /**
     * 测试服务器
     */
    public static final String TEST_APP_URL = "http://203.0.113.10:9000/sdk";


    /**
     * getYRParam joins this prefix to a name, so the name "key" is looked up as "yr-key".
     */
    private static final String MetaDataPrefix = "yr-";

    public enum ActivityResultType {
        FACEBOOK_LOGIN, GooglePay
    }

    private String advertisingId = "";

    /**
     * Uses the value set in memory by the constructor's thread first, then the copy that UserPrefs
     * saved on an earlier run, and otherwise returns an empty string, so it never returns null.
     */
    public String getAdvertisingId() {
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        } else if (!TextUtils.isEmpty(UserPrefs.getAdvertisingId())) {
            return UserPrefs.getAdvertisingId();
        } else {
            return "";
        }
    }

    private Context mContext;

    /**
     * Marked volatile so that the double-checked locking in getInstance gives other threads a
     * fully built object.
     */
    private static volatile GameSDKConfig instance;

    private String mailingAddress;// 服务器地址

    private String appKey;
    private String appId;
    private String fbApplicationId;

    private String channelId;

    private String appLoadPacket = "";

    private GameSDKConfig() {
        mContext = ContextUtil.getApplicationContext();
        // 应用包名
        appLoadPacket = mContext.getPackageName();
        // Is null when the manifest lacks this key or holds it as a non-string, and getChannelId
        // turns that null into "".
        channelId = getAppMetaData("UMENG_CHANNEL");

        // Runs the advertising ID lookup off the calling thread, so getAdvertisingId may return
        // only the saved or empty value for a while after the instance is built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String advertisingIdNew = UniqueIdentifierUtil.getAdvertisingId();
                    if (!TextUtils.isEmpty(advertisingIdNew)) {
                        advertisingIdNew = new String(Base64.encode(advertisingIdNew.getBytes(), Base64.DEFAULT));
                        // Base64.DEFAULT breaks its output into lines and ends it with a newline,
                        // and this step removes them so the ID is stored as a single line.
                        if (advertisingIdNew.contains("\n")) {
                            advertisingIdNew = advertisingIdNew.trim().replace("\n", "");
                        }
                        UserPrefs.setAdvertisingId(advertisingIdNew);
                        GameSDKConfig.this.advertisingId = advertisingIdNew;
                    }
                } catch (Exception EX) {
                    // 获取广告 ID 失败时忽略
                }
            }
        }).start();
    }

    public static GameSDKConfig getInstance() {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two threads from each building one.
        if (instance == null) {
            synchronized (GameSDKConfig.class) {
                if (instance == null) {
                    instance = new GameSDKConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化，SDK
     */
    public void init(String appId, String appKey, String mailingAddress, String fbApplicationId) {
        this.appId = appId;
        this.appKey = appKey;
        // The address is not checked here, and a null or empty value is later replaced with
        // LINE_APP_URL by getMailingAddress.
        this.mailingAddress = mailingAddress;
        this.fbApplicationId = fbApplicationId;
    }

    /**
     * 初始化，SDK （默认正式地址）
     */
    public void init(String appId, String appKey, String fbApplicationId) {
        this.appId = appId;
        this.appKey = appKey;
        // This overload always points at the production server.
        this.mailingAddress = LINE_APP_URL;
        this.fbApplicationId = fbApplicationId;
    }

    public String getFbApplicationId() {
        return fbApplicationId;
    }

    public void setFbApplicationId(String fbApplicationId) {
        this.fbApplicationId = fbApplicationId;
    }

    /**
     * 获取应用打包的包名
     */
    public String getAppLoadPacket() {
        return appLoadPacket;
    }

    public void setAppLoadPacket(String appLoadPacket) {
        this.appLoadPacket = appLoadPacket;
    }

    /**
     * 获取App密钥
     */
    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * 获取App ID
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }


    /**
     * 渠道编号，未设置时返回空字符串
     *
     * @return String
     */
    public String getChannelId() {
        // Gives callers "" in place of null so they can join the value into strings without a null
        // check.
        if (TextUtils.isEmpty(channelId)) {
            return "";
        } else {
            return channelId;
        }
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * 读取带 yr- 前缀的 meta-data
     */
    private String getYRParam(String name) {

        return getAppMetaData(MetaDataPrefix + name);
    }

    /**
     * 读取应用清单中的 meta-data
     */
    public String getAppMetaData(String name) {
        // Returns null, not an empty string, when there is no context or no name, and also when
        // the key is missing or the package lookup fails.
        if (mContext == null || TextUtils.isEmpty(name)) {
            return null;
        }
        String param = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager != null) {
                // The GET_META_DATA flag is needed, because without it applicationInfo.metaData is
                // left null.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    // Bundle.getString returns null when the stored value is not a String, such as
                    // a manifest value made only of digits.
                    param = applicationInfo.metaData.getString(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * 获取服务器地址
     */
    public String getMailingAddress() {
        // Falls back to the production URL whenever no address, or an empty one, has been set.
        if (Utility.isNullOrEmpty(mailingAddress)) {
            return LINE_APP_URL;
        }
        return mailingAddress;
    }

    public void setMailingAddress(String mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public static String getHostIP() {
        return HostIpUtil.getHostIp();
    }

}
