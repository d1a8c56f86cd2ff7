/*
 * Reads device identifiers and opens a helper app. getId, getAdvertisingId and checkPackageApp go
 * through ContextUtil.getApplicationContext, so they throw NullPointerException unless
 * ContextUtil.setApplication has already run. jumpTopUpHelp uses only the activity it is given.
 */
package com.yr.gamesdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.yr.gamesdk.bean.JumpTopUpModel;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.UUID;

import storage2.PrefsHelper;

public class UniqueIdentifierUtil {

    /**
     * Prefs key of the fallback UUID. Once it is written, later calls reuse it.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Name of the intent extra under which jumpTopUpHelp stores the model as fastjson text.
     */
    public static final String TOP_UP_MODEL_KEY = "jumpTopUpModel";

    /**
     * 设备 ID：ANDROID_ID，取不到时使用首次生成并保存的 UUID
     */
    public static String getId() {
        String id = Settings.Secure.getString(ContextUtil.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null or empty, and only then are the prefs consulted. A device
        // that has an ANDROID_ID never reads or writes the stored UUID.
        if (TextUtils.isEmpty(id)) {
            id = PrefsHelper.getInstance().getString(KEY_DEVICE_ID, "");
            if (TextUtils.isEmpty(id)) {
                // Created only when nothing is stored yet, and saved right away, so the next call
                // returns the same value.
                id = UUID.randomUUID().toString();
                PrefsHelper.getInstance().putString(KEY_DEVICE_ID, id);
            }
        }
        return id;
    }

    /**
     * 不能在主线程调用
     */
    public static String getAdvertisingId() throws Exception {
        // getAdvertisingIdInfo throws IllegalStateException on the main thread. It also throws
        // when Google Play services is missing or unavailable, and every such exception reaches
        // the caller through throws Exception.
        return AdvertisingIdClient.getAdvertisingIdInfo(ContextUtil.getApplicationContext()).getId();
    }

    public static boolean checkPackageApp(String packageName) {
        try {
            // Flag 0 requests no extra package data. Only whether the lookup succeeds matters, and
            // NameNotFoundException means the package is not installed.
            ContextUtil.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开充值助手，结果通过 onActivityResult 的 TOP_UP_HELP_REQUEST_CODE 返回
     */
    public static void jumpTopUpHelp(Activity activity, JumpTopUpModel model) {
        Intent intent = new Intent();
        // Builds an explicit component from the model's package and class, so a wrong class name
        // fails at start instead of resolving to some other activity.
        intent.setClassName(model.getTopUpPkg(), model.getTopUpCls());
        intent.putExtra(TOP_UP_MODEL_KEY, JSON.toJSONString(model));
        try {
            activity.startActivityForResult(intent, GameSDKConfig.TOP_UP_HELP_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // A missing helper is only logged. The activity never starts, so onActivityResult is
            // not called for this request code.
            SDKLoggerUtil.getLogger().e("top up helper not found: " + model.getTopUpPkg());
        }
    }
}
