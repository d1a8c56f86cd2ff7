/*
 * Runs Google Play in-app purchases for the game SDK and sends each completed purchase to the game
 * server. initPurchaseData must run first: it builds the IabHelper, and its asynchronous setup
 * sets iap_is_ok and then queries inventory so that an owned product can be consumed. buy either
 * launches the Google Play purchase flow or hands off to a separate top-up app. The host activity
 * forwards results through onActivityResult, and the purchase listener then consumes the item,
 * reads its price and posts a signed receipt. Server replies arrive in onHttpResult, which reports
 * to the pay listener and AppsFlyer and stores failed receipts in OrderCache for
 * handleExamineIsNeedReplacementOrder to resend.
 */
package com.yr.gamesdk.utils.payutils;

import app.error.HttpResultListener;
import app.http.ApiUrls;
import app.http.RequestManager;
import app.http.ResultChecker;
import app.model.RequestParams;
import storage2.OrderCache;
import storage2.UserPrefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.JumpTopUpModel;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.config.SuperTool;
import com.yr.gamesdk.googlepay.util.IabHelper;
import com.yr.gamesdk.googlepay.util.IabResult;
import com.yr.gamesdk.googlepay.util.PurchaseCache;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.googlepay.util.SkuDetails;
import com.yr.gamesdk.imp.GameSDKPayListener;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.ParamSigner;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpResultListener so that both the receipt post and the replacement-order posts come
 * back to onHttpResult, where they are told apart by their first tag.
 */
public class GooglePurchaseUtil implements HttpResultListener {
    private static final String TAG = GooglePurchaseUtil.class.getSimpleName();
    /**
     * These two request names are the first value passed to setKeys, and onHttpResult compares
     * tags[0] against them to choose a branch.
     */
    private static final String REQ_SERVER_GOOGLE_PAY_DATA = "CallServerGooglePayData";
    private static final String REQ_REPLACEMENT_ORDER = "ReplacementOrder";
    private String spParam = "YRGooglePayData";
    private Activity mActivity;
    /**
     * Created in initPurchaseData and set to null by onDestroy; the consume listener checks for
     * null so it stops after disposal.
     */
    private IabHelper mHelper;
    // (the arbitrary request code for the purchase flow)
    static final int RC_REQUEST = 1001;
    // Google key
    String base64EncodedPublicKey;
    // productId
    private String purchaseId = "";
    // payload
    private String payload;

    /**
     * True only after IabHelper setup reports success, and reset to false at each
     * initPurchaseData, so buy refuses to launch until the new setup finishes.
     */
    private boolean iap_is_ok;

    private static GooglePurchaseUtil instance;

    /**
     * Seeds payload from the config; buy and verifyDeveloperPayload overwrite it later.
     */
    private GooglePurchaseUtil() {
        payload = GameSDKConfig.getInstance().getAppLoadPacket();
    }

    /**
     * Checks instance again inside the class lock, so a thread that waited for the lock does not
     * build a second object.
     */
    public static GooglePurchaseUtil getInstance() {
        if (instance == null) {
            synchronized (GooglePurchaseUtil.class) {
                if (instance == null) {
                    instance = new GooglePurchaseUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called before buy. Returns early, leaving iap_is_ok and mHelper unchanged, when the
     * Play Store package is absent, and throws NullPointerException when key is null or empty.
     */
    public void initPurchaseData(Activity activity, String key,
                                 GameSDKPayListener payListener) {

        // 检查google play store 是否存在
        if (!UniqueIdentifierUtil.checkPackageApp("com.android.vending")){
            SDKLoggerUtil.getLogger().e(TAG, "No Google play  stores.");
            return ;
        }

        // 在初始化时候检查补单
        handleExamineIsNeedReplacementOrder();
        this.payListener = payListener;
        iap_is_ok = false;
        mActivity = activity;
        base64EncodedPublicKey = key;
        // Clears any SKU left from an earlier session; the inventory listener bases its lookups on
        // this value.
        purchaseId = "";

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        SDKLoggerUtil.getLogger().e(TAG, "创建IAB helper...");
        if (TextUtils.isEmpty(base64EncodedPublicKey))
            throw new NullPointerException("A valid google publicKey must ");

        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        SDKLoggerUtil.getLogger().e(TAG, "Starting setup.");
        // startSetup is asynchronous. If buy is called before this callback runs, iap_is_ok is
        // still false and buy shows the init-failed alert.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log("初化完成.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    SDKLoggerUtil.getLogger().e(TAG,
                            "Problem setting up in-app billing: " + result);
                    return;
                }
                // The only place where iap_is_ok becomes true.
                iap_is_ok = true;

                SDKLoggerUtil.getLogger().e(TAG, "初始化in-app biling成功. 查询我们已购买的物品..");
                // Querying right after setup lets a bought but unconsumed product for purchaseId
                // be consumed before the next buy.
                mHelper.queryInventoryAsync(iap_is_ok, mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.OnQueryInventoryFinishedListener mGotInventoryListener = new IabHelper.OnQueryInventoryFinishedListener() {
        // Runs after setup and again when a purchase returns no Purchase object. If the inventory
        // holds a purchase for purchaseId, it is consumed and the method returns; otherwise only
        // the empty UI hooks run.
        public void onQueryInventoryFinished(IabResult result,
                                             PurchaseCache inventory) {
            SDKLoggerUtil.getLogger().e(TAG, "查询操作完成");

            // complain only logs this failure, unless the message text happens to match one of its
            // two patterns.
            if (result.isFailure()) {
                complain(mActivity.getResources().getString(
                        R.string.yr_google_pay_query_inventory)
                        + result);
                return;
            }
            SDKLoggerUtil.getLogger().e(TAG, "查询成功！");

            // google 商品信息
            SkuDetails com = inventory.getSkuDetails(purchaseId);
            if (com != null)
                SDKLoggerUtil.getLogger().e(TAG, "skuDetails my:" + com);

            Purchase purchase = inventory.getPurchase(purchaseId);
            if (purchase == null) {
                SDKLoggerUtil.getLogger().e("TAG", "purchase null");
            } else {
                SDKLoggerUtil.getLogger().e("TAG",
                        "purchase:" + purchase.getItemType());
            }
            // verifyDeveloperPayload always returns true, so any owned purchase of this SKU is
            // consumed; it also replaces the payload field with that purchase's payload.
            if (purchase != null && verifyDeveloperPayload(purchase)) {

                log(purchaseId);
                SDKLoggerUtil.getLogger().e(TAG, "属于purchaseId");
                // Consuming the owned item lets the SKU be bought again. This path posts no
                // receipt to the server.
                mHelper.consumeAsync(inventory.getPurchase(purchaseId),
                        mConsumeFinishedListener);
                return;
            }

            SDKLoggerUtil.getLogger().e(TAG, "查询完成; 接下来可以操作UI线程了..");
            updateUi();
            setWaitScreen(false);
            SDKLoggerUtil.getLogger().e(TAG,
                    "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Stores the developer payload of a purchase; every purchase is accepted.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // Overwrites the payload field; the purchase flow has already been launched with the
        // earlier value.
        payload = p.getDeveloperPayload();
        log(payload);
        SDKLoggerUtil.getLogger().e(TAG,
                "p.getDeveloperPayload(): " + p.getDeveloperPayload());

        return true;
    }

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reached from consumeAsync in either the inventory listener or the purchase listener. It
        // only logs and calls the UI hooks, and the server submission never waits for it.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log("Consumption finished. Purchase: " + purchase + ", result: "
                    + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            if (result.isSuccess()) {
                SDKLoggerUtil.getLogger().e(TAG, "Consumption successful.");
            } else {
                complain("Error while consuming: " + result);
                setWaitScreen(false);
            }
            updateUi();
            SDKLoggerUtil.getLogger().e(TAG, "End consumption flow.");
        }
    };

    public void updateUi() {
        // 此处可以对ui进行更新。
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached through onActivityResult after launchPurchaseFlow. The order of checks matters:
        // a failed result stops before the price query, the consumption and the server post.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (purchase != null) {
                log("购买操作完成: " + result + ", 购买的产品: " + purchase);
            } else {
                // 购买失败的话刷新 免得会出现众多问题
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-queries on the UI thread so that an item Google Play still holds for
                        // purchaseId gets consumed by the inventory listener.
                        mHelper.queryInventoryAsync(iap_is_ok,
                                mGotInventoryListener);
                    }
                });
                SDKLoggerUtil.getLogger().e(TAG, "SKU:" + purchaseId);
                SDKLoggerUtil.getLogger().e(TAG,
                        "购买操作完成: " + result + ", 购买的产品: null");
            }
            result.getResponse();

            // A failed result ends here, and payListener is not called on this path.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain(mActivity.getResources().getString(
                        R.string.yr_sdk_google_pay_purchase_failure_verify));
                setWaitScreen(false);
                return;
            }

            SDKLoggerUtil.getLogger().e(TAG, "购买成功.");
            // The price query is synchronous, but its result reaches mPrice and mCurrency through
            // iapHandler's message queue, not before the next line.
            getPrice();
            // Consumes and posts only when the returned SKU matches the one this buy requested; a
            // purchase of a different SKU is neither consumed nor reported here.
            if (purchase != null && purchase.getSku().equals(purchaseId)) {
                purchase.toString();

                SDKLoggerUtil.getLogger().e(
                        TAG,
                        "购买的产品是消耗品， 执行消耗操作。" + cpOrderId);

                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                // The server post starts right after consumeAsync without waiting for it, so the
                // receipt is sent even if consumption fails.
                handleCallServerGooglePayData(purchase);
            }
        }
    };

    /**
     * Builds the signed receipt parameters, signs them again with RequestManager.addSign, and
     * sends their JSON text as the raw body. The tags carry the request name, that same JSON text
     * and the purchase token, and onHttpResult reads them back by index to cache the order if the
     * server rejects it.
     */
    private void handleCallServerGooglePayData(Purchase purchase) {
        RequestParams googleParams = getHttpParams(purchase);
        RequestManager.addSign(googleParams);

        String json = googleParams.toJsonObject().toJSONString();

        RequestParams params = new RequestParams();
        params.setRawBody(json);

        RequestManager
                .create()
                .setKeys(REQ_SERVER_GOOGLE_PAY_DATA, json, purchase.getToken())
                .createDialog(mActivity, false)
                .postWithParams(ApiUrls.GOOGLE_LOGIN_URL, params, this);
    }

    /**
     * Resends every cached failed receipt younger than three days, using its stored JSON as the
     * raw body. isExamine is checked only on entry and is set before each post, so one call can
     * send several orders; the first replacement reply clears it. Orders older than three days are
     * skipped but stay in the cache.
     */
    public void handleExamineIsNeedReplacementOrder() {
        // 如果正在补单，不在执行查询补单的操作
        if (isExamine) {
            return;
        }

        List<OrderJson> list = OrderCache.getInstance().loadOrders();
        if (null != list && list.size() > 0) {

            for (OrderJson orderJson : list) {
                long orderCreateTime = orderJson.getCreateTime();
                long currentTiem = System.currentTimeMillis();
                long gapTime = currentTiem - orderCreateTime;
                SDKLoggerUtil.getLogger().i(TAG, "need replenishment id:%s",
                        orderJson.getGooglePayOrderID());

                SDKLoggerUtil.getLogger().i(TAG, " order :currentTiem：%s-createTime：%s=%s",
                        currentTiem, orderCreateTime, gapTime);
                // Three days in milliseconds: 1000*60*60*24*3 = 259,200,000. This still fits in an
                // int before it is widened to long.
                long delay = 1000 * 60 * 60 * 24 * 3;
                // Example: an order created two days ago has gapTime 172,800,000, which is at most
                // 259,200,000, so it is resent; an order created four days ago is skipped.
                if (gapTime <= delay) {
                    SDKLoggerUtil.getLogger().e(TAG, "处理" + orderJson.getGooglePayOrderID() + "漏单数据！");
                    RequestParams params = new RequestParams();

                    params.setRawBody(orderJson.getOrderDataJson());
                    // 开始补单 标识
                    isExamine = true;
                    // The tags carry the Google order id, price and currency, so the success
                    // branch of onHttpResult can report revenue and remove exactly this order.
                    RequestManager.create()
                            .setKeys(REQ_REPLACEMENT_ORDER, orderJson.getGooglePayOrderID(), orderJson.getPrice() + "", orderJson.getCurrency())
                            .createDialog(mActivity, false)
                            .postWithParams(ApiUrls.GOOGLE_LOGIN_URL, params, this);
                }
            }
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "没有漏单");
        }
    }

    /**
     * Collects the fields the server checks for a Google receipt: cpOrderId and extral captured in
     * buy, the user id, and the purchase's original JSON and signature.
     */
    private RequestParams getHttpParams(Purchase purchase) {
        SDKLoggerUtil.getLogger().e(TAG, "Google支付回调成功");
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type", 1);
        params.put("cpOrderId", cpOrderId);
        params.put("uid", UserPrefs.getUserId());
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());

        String payloadData = purchase.getOriginalJson();
        // Base64.DEFAULT wraps its output into lines and ends with a newline. Trimming and then
        // removing every \n turns a receipt that encodes to several wrapped lines into one
        // unbroken string.
        String encode = new String(Base64.encode(payloadData.getBytes(), Base64.DEFAULT));
        if (encode.contains("\n")) {
            encode = encode.trim().replace("\n", "");
        }
        params.put("receiptData", encode);
        String signature = purchase.getSignature();
        params.put("signature", signature);
        params.put("ext", extral);
        // ParamSigner.sign returns the params to send; handleCallServerGooglePayData then adds
        // RequestManager's own signature on top of them.
        return ParamSigner.sign(params);
    }

    /**
     * cpOrderId and extral are set in buy and read in getHttpParams, so they always describe the
     * most recent buy call.
     */
    private String cpOrderId = "";
    private String extral = "";
    /**
     * True while replacement posts are outstanding. It is set in
     * handleExamineIsNeedReplacementOrder and cleared by a REQ_REPLACEMENT_ORDER reply, whether
     * that reply succeeded or failed.
     */
    private boolean isExamine;

    /**
     * 购买
     *
     * @param productId 产品ID
     * @param payLoad   支付透传参数
     */
    public void buy(final String productId, final String payLoad) {

        buy(productId, payLoad, "");
    }

    /**
     * payLoad becomes both the developer payload and cpOrderId, and attach is sent as ext, with
     * null or empty turned into "". Every early return keeps the purchaseId and cpOrderId from the
     * previous buy.
     */
    public void buy(final String productId, final String payLoad, String attach) {

        SuperTool.getInstance().setPayType(GameSDKConfig.ActivityResultType.GooglePay);
        // When this flag equals 1, the purchase goes to a separate top-up app instead of Google
        // Play in this process. The order id, product and attach are passed along, and nothing
        // here waits for a result.
        if (YRGameSDKManager.getInstance().getCurrentGooglePayIsMormal() == 1) {
            JumpTopUpModel jumpTopUpModel = new JumpTopUpModel();
            jumpTopUpModel.setAppId(GameSDKConfig.getInstance().getAppId());
            String userId = UserPrefs.getUserId();
            jumpTopUpModel.setUserId(Utility.isNullOrEmpty(userId) ? "" : userId);
            jumpTopUpModel.setExtral(attach);
            jumpTopUpModel.setOrderID(payLoad);
            jumpTopUpModel.setProductID(productId);
            jumpTopUpModel.setAppKey(GameSDKConfig.getInstance().getAppKey());
            jumpTopUpModel.setTopUpCls("com.yr.recharge.ui.RechareActivity");
            jumpTopUpModel.setTopUpPkg(YRGameSDKManager.getInstance().getPackageName());
            SDKLoggerUtil.getLogger().e("begin jump to top up help app");
            UniqueIdentifierUtil.jumpTopUpHelp(mActivity, jumpTopUpModel);
            return;
        }

        // Refused until IabHelper setup has succeeded. The alert text contains "Google Play init
        // failed", which is the substring complain needs before it shows a dialog.
        if (!canMakePayMent()) {
            SDKLoggerUtil.getLogger().e("pay init is fail ,not launch pay view");
            SDKLoggerUtil.getLogger().e(TAG, "iap_is_not_ok");
            new Handler(mActivity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    complain("Google Play init failed," +
                            "You can't pay now,Make sure your area support Google Play or restart game again!");
                }
            });
            return;
        }

        if (mHelper == null)
            return;

        // IabHelper runs one async operation at a time, so a buy made during an inventory query or
        // a consumption is dropped silently.
        if (mHelper.isAsyncInProgress()) {
            SDKLoggerUtil.getLogger().e("Can't start ,   because another async in progress.");
            return;
        }

        // 在发起支付前先检查补单
        handleExamineIsNeedReplacementOrder();
        payload = payLoad;
        cpOrderId = payLoad;

        if (Utility.isNullOrEmpty(attach)) {
            extral = "";
        } else {
            extral = attach;
        }

        SDKLoggerUtil.getLogger().e(TAG, "googlePlay productID is: " + productId);
        if (iap_is_ok) {
            SDKLoggerUtil.getLogger().e(TAG, "iap_is_ok");
            // purchaseId must be set before launching, because the purchase, inventory and price
            // steps all look up this SKU.
            purchaseId = productId;
            // RC_REQUEST identifies this flow when its result comes back through onActivityResult.
            mHelper.launchPurchaseFlow(mActivity, purchaseId, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        } else {
            SDKLoggerUtil.getLogger().e(TAG, "iap_is_not_ok");
            new Handler(mActivity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    complain("Google Play init failed," +
                            "You can't pay now,Make sure your area support Google Play or restart game again!");
                }
            });
        }

    }

    /**
     * The host activity must forward its results here, or the purchase listener never runs. The
     * helper's boolean result says whether the request code belonged to the purchase flow.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        SDKLoggerUtil.getLogger().e(TAG, "onActivityResult mHelper:%s", mHelper);
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            log("onActivityResult结果已被IABUtil处理.");
        }
    }

    /**
     * Logs every message but shows UI for only two substrings: a -1002 bad-response error opens
     * the Play Store settings dialog, and the init-failed text opens a plain alert. Other errors,
     * such as purchase or consumption failures, are only logged.
     */
    void complain(final String message) {
        SDKLoggerUtil.getLogger().e(TAG, "**** SlotsGenesis Error: " + message);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.contains(" -1002:Bad response received")) {
                    showMissingPermissionDialog();
                } else if (message.contains("Google Play init failed")) {
                    alert("Error: " + message);
                }
            }
        });
    }

    /**
     * Prefix for the package URI that ACTION_APPLICATION_DETAILS_SETTINGS expects.
     */
    private static final String PACKAGE_URL_SCHEME = "package:";

    /**
     * 显示前往应用设置Dialog
     */
    private void showMissingPermissionDialog() {
        // Must run on the UI thread; complain calls it from runOnUiThread.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.yr_sdk_alert_title_help);
        builder.setMessage(R.string.yr_sdk_alert_title_help_text);
        builder.setNegativeButton(R.string.yr_sdk_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yr_sdk_sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });
        // Not cancelable, so the user has to choose either cancel or open settings.
        builder.setCancelable(false);
        builder.show();
    }

    // 启动应用的设置
    private void startAppSettings() {
        // Opens the system app-details screen for the Play Store app, not for the game.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + "com.android.vending"));
        mActivity.startActivity(intent);
    }

    void setWaitScreen(boolean set) {
        // 设置等待的界面。可以在这儿写
    }

    /**
     * Posts to the UI thread itself, so callers on any thread can use it; the OK button has no
     * listener and only dismisses the dialog.
     */
    void alert(final String message) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                SDKLoggerUtil.getLogger().e(TAG,
                        "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

    /**
     * Writes straight to Logcat at error level instead of going through SDKLoggerUtil.
     */
    public void log(String message) {
        Log.e(TAG, message);
    }

    /**
     * Disposes the helper and sets it to null. A later buy then returns early at the mHelper
     * check, so initPurchaseData must run again before paying.
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public boolean canMakePayMent() {
        return iap_is_ok;
    }

    /**
     * Filled asynchronously by iapHandler and never cleared, so if a price query yields nothing,
     * onHttpResult reports the previous purchase's price and currency.
     */
    private String mCurrency;
    private double mPrice;

    /**
     * Asks the billing service directly, with API version 3 and the "inapp" type, for the details
     * of purchaseId. The call is synchronous on the caller's thread. Each matching entry goes to
     * iapHandler; a RemoteException or bad JSON is only printed.
     */
    private void getPrice() {

        if (Utility.isNullOrEmpty(purchaseId)) {
            return;
        }

        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(purchaseId);

        // Returns without a price when the helper has no bound service, leaving mPrice and
        // mCurrency unchanged.
        IInAppBillingService mService = mHelper.getBillingService();
        if (mService == null) {
            return;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productIds);
        try {
            Bundle skuDetails = mService.getSkuDetails(3, ContextUtil.getApplicationContext().getPackageName(),
                    "inapp", querySkus);

            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (null != responseList) {

                for (String thisResponse : responseList) {
                    try {
                        SkuDetails sku = new SkuDetails(thisResponse);
                        for (int i = 0; i < productIds.size(); i++) {

                            String productId = productIds.get(i);
                            if (productId.equals(sku.getSku())) {
                                // A new Message has what = 0, which is the case iapHandler
                                // handles.
                                Message msg = new Message();
                                msg.obj = sku;
                                iapHandler.sendMessage(msg);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created this singleton.
     */
    Handler iapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    SkuDetails skuDetails = (SkuDetails) msg.obj;
                    if (skuDetails != null) {
                        double price = skuDetails.getPriceAmountMicros();
                        // Converts micros to units: 990000 micros gives mPrice 0.99. A zero amount
                        // keeps the previous mPrice, but the currency is still updated.
                        if (price != 0) {
                            mPrice = price / 1000000.0;
                        }
                        mCurrency = skuDetails.getPriceCurrencyCode();
                    }
                    break;
            }
        }
    };

    /**
     * Branches on tags[0], the first value given to setKeys. For the receipt post, payListener
     * gets SUCCEED whenever ResultChecker accepts the response, even if status is not "0" or the
     * JSON cannot be parsed. The order id, price and AppsFlyer report are filled in only when
     * status is "0".
     */
    @Override
    public void onHttpResult(String result, int httpCode, String[] tags, String error) {
       if (REQ_SERVER_GOOGLE_PAY_DATA.equals(tags[0])) {
            PayResult payResult = new PayResult();
            if (ResultChecker.checkResponse(result, httpCode, error)) {
                payResult.setPayStatus(GameSDKPayListener.PayStatus.SUCCEED);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (!Utility.isNullOrEmpty(status) && status.equals("0")) {
                        // With status "0", the msg field carries the order id that is passed back
                        // to the game.
                        String orderID = jsonObject.getString("msg");
                        if (!Utility.isNullOrEmpty(orderID)) {
                            payResult.setOrderID(orderID);
                        }

                        if (!Utility.isNullOrEmpty(mCurrency)) {
                            payResult.setCurrency(mCurrency);
                        }
                        payResult.setPrice(mPrice);
                        SDKLoggerUtil.getLogger().e(
                                "进行打点操作：googlePayID=" + payResult.getOrderID() + "--Price="
                                        + mPrice + "--currency=" + mCurrency);
                        // 向appsFlyer上传支付数据
                        Map<String, Object> params = new HashMap<>();
                        params.put("af_revenue", mPrice);
                        params.put("af_content_type", "category_a");
                        params.put("af_content_id", Utility.isNullOrEmpty(payResult.getOrderID()) ? "" : payResult.getOrderID());
                        params.put("af_currency", mCurrency);
                        // Revenue is sent in currency units taken from mPrice, for example 0.99,
                        // together with mCurrency.
                        AppsFlyerLib.getInstance().trackEvent(ContextUtil.getApplicationContext(), "af_purchase", params);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The rejected receipt is cached with the current price and currency, so a later
                // replacement post can resend it and report its revenue.
                payResult.setErrorInfo(mActivity.getString(R.string.yr_sdk_net_server_receives_the_failure));
                payResult.setPayStatus(GameSDKPayListener.PayStatus.FAILURE);
                // 服务器接收失败 ,保存数据
                String googlePayId = tags[1];
                String orderJson = tags[2];
                if (!Utility.isNullOrEmpty(googlePayId) && !Utility.isNullOrEmpty(orderJson)) {
                    SDKLoggerUtil.getLogger().e(TAG, "save fail google pay order");
                    SDKLoggerUtil.getLogger().e("服务器接收异常,进行补单操作：googlePayID="
                            + payResult.getOrderID() + "--Price=" + mPrice + "--currency=" + mCurrency);
                    OrderCache.getInstance().addOrder(orderJson, googlePayId, mPrice, mCurrency);
                    UserPrefs.setOrderData(googlePayId);
                }
            }

            // Called for both outcomes of the receipt post.
            if (payListener != null) {
                payListener.onPay(payResult);
            }

        } else if (REQ_REPLACEMENT_ORDER.equals(tags[0])) {
            String googlePayId = tags[1];
            // On success the revenue is reported once and the order is removed so it is not
            // resent; on failure the order stays cached for the next check.
            if (ResultChecker.checkResponse(result, httpCode, error)) {
                SDKLoggerUtil.getLogger().e("补单成功");
                if (!Utility.isNullOrEmpty(googlePayId)) {
                    // 不成功先不打点
                    Map<String, Object> params = new HashMap<>();
                    // Price arrives as the string built in handleExamineIsNeedReplacementOrder;
                    // empty or non-numeric text is reported as revenue 0.
                    String price = tags[2];
                    String currency = tags[3];
                    SDKLoggerUtil.getLogger().e(
                            "补单成功数据：googlePayID=" + googlePayId + "--Price="
                                    + price + "--currency=" + currency);

                    // 在此上报到ap platfomr
                    params.put("af_revenue", Utility.isNullOrEmpty(price) ? 0 :
                            (Utility.isDouble(price) ? Double.parseDouble(price) : 0));
                    params.put("af_content_type", "category_a");
                    params.put("af_content_id", Utility.isNullOrEmpty(googlePayId) ?
                            "" : googlePayId);
                    params.put("af_currency", currency);
                    AppsFlyerLib.getInstance().trackEvent(ContextUtil.getApplicationContext(), "af_purchase", params);

                    SDKLoggerUtil.getLogger().e(TAG, "补单成功删除补单数据:" + googlePayId);
                    OrderCache.getInstance().removeOrder(googlePayId);
                }
            } else {
                SDKLoggerUtil.getLogger().e("补单失败");

            }
            // Cleared after any replacement reply, so the next init or buy can check the cache
            // again even while other replacement posts are pending.
            isExamine = false;
        }
    }

    /**
     * Set in initPurchaseData. It receives the result of each receipt post, never of replacement
     * posts.
     */
    GameSDKPayListener payListener;
}
