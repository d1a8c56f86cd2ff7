/*
 * Wraps Play in-app billing v3 for one app. startSetup binds the billing service and checks
 * support, and every later call requires isReady: setup succeeded, the helper is not disposed and
 * the service is connected. launchPurchaseFlow sends a buy intent whose outcome arrives only when
 * the host passes its onActivityResult data to handleActivityResult, while queryInventoryAsync and
 * consumeAsync run on worker threads. One flag guarded by mAsyncLock admits a single operation at
 * a time, from its start until its answer. dispose unbinds the service and ends the helper for
 * good.
 */
package com.yr.gamesdk.googlepay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3, "inapp" items only).
 * Every purchase is accepted only when its signature verifies with the app's public key.
 * Async work runs on a background thread; listeners are answered on the main looper.
 */
public class IabHelper {
    // Play billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    /**
     * Also returned mid-query when the service disconnects between two calls.
     */
    public static final int IABHELPER_NOT_READY = -1011;
    /**
     * Returned when flagStartAsync finds another operation still flagged.
     */
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1012;

    // Bundle / intent keys of Play billing v3
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Passed as the version argument of every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Upper bound on the SKU ids sent per getSkuDetails call. For 45 owned SKUs, querySkuDetails
     * makes three calls covering ids 0-19, 20-39 and 40-44.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * Gates only logDebug; warnings and errors are always logged.
     */
    private boolean mDebugLog = false;
    private final String mDebugTag = "IabHelper";

    /**
     * Holds the application context whenever one exists, so the helper keeps no reference to an
     * Activity passed to the constructor. It is used for binding and for the package name sent
     * with each call.
     */
    private final Context mContext;
    /**
     * Every purchase signature is checked against this key, both in handleActivityResult and in
     * queryPurchases.
     */
    private final String mSignatureBase64;
    /**
     * Delivers inventory and consume answers on the main looper.
     */
    private final Handler mMainHandler;

    /**
     * These are volatile because worker threads read them through isReady and the service calls,
     * while the connection callbacks and dispose change them.
     */
    private volatile boolean mSetupDone = false;
    private volatile boolean mDisposed = false;
    /**
     * Cleared by onServiceDisconnected and dispose. Worker code copies it to a local and checks
     * for null before each call, so a concurrent clear yields NOT_READY instead of a failed
     * dereference.
     */
    private volatile IInAppBillingService mService;
    /**
     * Non-null only after a successful bindService call; dispose unbinds only when it is set.
     */
    private ServiceConnection mServiceConn;

    /**
     * Both are guarded by mAsyncLock. mAsyncInProgress stays true from flagStartAsync until
     * flagEndAsync, and mAsyncOperation names the current holder for refusal messages.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private final Object mAsyncLock = new Object();

    // pending purchase flow
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Answered synchronously: directly for early refusals and bind failures, otherwise from the
     * service connection callback.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Answered on the main looper, with a null inventory unless the result is a success.
     */
    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, PurchaseCache inventory);
    }

    /**
     * Answered on the calling thread: from launchPurchaseFlow for failures before the buy screen,
     * otherwise from handleActivityResult.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Answered on the main looper with the same Purchase that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mSignatureBase64 = base64PublicKey;
        mMainHandler = new Handler(Looper.getMainLooper());
        logDebug("IAB helper created.");
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Answers at once when the helper is disposed or already set up, and at once with
     * BILLING_UNAVAILABLE when binding fails. Otherwise the answer comes later from
     * onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mDisposed) {
            answerSetup(listener, new IabResult(IABHELPER_NOT_READY, "IAB helper was disposed."));
            return;
        }
        if (mSetupDone) {
            answerSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup already done."));
            return;
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection delivered after dispose is ignored, and the listener is never
                // answered.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    answerSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "billing service unavailable"));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // A non-OK code goes to the listener unchanged. mSetupDone then stays false,
                    // so isReady keeps refusing every operation even though mService is set.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        answerSetup(listener, new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // This is the only place setup becomes done. A later reconnection runs this
                    // callback again and answers the same listener again.
                    mSetupDone = true;
                    logDebug("In-app billing version 3 supported.");
                    answerSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    logError("RemoteException while setting up in-app billing: " + e);
                    answerSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mSetupDone stays true, so operations answer NOT_READY only until a reconnection
                // sets mService again.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // setPackage makes the intent explicit, which bindService requires for service intents
        // from Android 5.0 on, and it limits binding to VENDING_PACKAGE.
        serviceIntent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logError("Binding the billing service was refused: " + e);
            // A refused bind is treated like a false return from bindService.
            bound = false;
        }
        if (!bound) {
            // Cleared so dispose does not try to unbind a connection that was never bound.
            mServiceConn = null;
            answerSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "billing service unavailable"));
        }
    }

    /**
     * Runs the listener on the current thread; a null listener is allowed, and only the log line
     * remains.
     */
    private void answerSetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * May be null before the connection, after a disconnect, or after dispose.
     */
    public IInAppBillingService getBillingService() {
        return mService;
    }

    public boolean isAsyncInProgress() {
        synchronized (mAsyncLock) {
            return mAsyncInProgress;
        }
    }

    /**
     * The flags are set before unbinding, so callbacks and posted answers that run afterwards see
     * mDisposed and drop their work. A disposed helper answers startSetup with NOT_READY, so it
     * cannot be set up again. The async flag is left alone, and a running worker still clears it.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                logWarn("Billing service was not bound: " + e);
            }
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * On success the async flag stays set until handleActivityResult runs, so until the host
     * forwards its activity result every other operation is refused with ASYNC_IN_PROGRESS.
     * extraData is passed to getBuyIntent unchanged.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!isReady()) {
            answerPurchase(listener, new IabResult(IABHELPER_NOT_READY,
                    "IAB helper is not set up."), null);
            return;
        }
        if (!flagStartAsync("launchPurchaseFlow")) {
            answerPurchase(listener, new IabResult(IABHELPER_ASYNC_IN_PROGRESS,
                    "Can't start purchase because " + mAsyncOperation + " is in progress."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // Each failure path ends the async flag before answering, so the listener can retry at
            // once.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, error response: " + getResponseDesc(response));
                flagEndAsync();
                answerPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                flagEndAsync();
                answerPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "Buy intent missing from response."), null);
                return;
            }
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before sending the intent so handleActivityResult can match the result; the
            // catch blocks clear the listener again if sending fails.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // An empty fill-in intent and zero flag masks mean the pending intent is sent exactly
            // as the service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            mPurchaseListener = null;
            flagEndAsync();
            answerPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            mPurchaseListener = null;
            flagEndAsync();
            answerPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the purchase flow. Returns false when the result is not ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A second delivery of the same result returns false, because the first one cleared the
        // listener.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is captured and cleared, and the async flag is ended, before any branch. So
        // each claimed result is answered exactly once and frees the helper for the next
        // operation.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // RESULT_CANCELED always maps to IABHELPER_USER_CANCELLED, and the RESPONSE_CODE extra is
        // only logged.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: "
                    + getResponseDesc(getResponseCodeFromIntent(data)));
            answerPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // Any result code other than OK and CANCELED maps to UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode != Activity.RESULT_OK) {
            logError("Purchase failed. Result code: " + resultCode);
            answerPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
            return true;
        }
        if (data == null) {
            logError("Null data in IAB activity result.");
            answerPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, so only an explicit non-zero code fails here.
        int responseCode = getResponseCodeFromIntent(data);
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Result code was OK but response code is not: " + getResponseDesc(responseCode));
            answerPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // A null signature is not checked here; verifyPurchase rejects it next.
        if (purchaseData == null) {
            logError("IAB returned no purchase data.");
            answerPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR,
                    "IAB returned null purchaseData"), null);
            return true;
        }
        // Verification runs before parsing, so an unverified payload never becomes a Purchase.
        if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            logError("Purchase signature verification FAILED.");
            answerPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
            return true;
        }
        Purchase purchase;
        try {
            // A JSONException here means the payload verified but is not valid JSON.
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (JSONException e) {
            logError("Failed to parse purchase data: " + e);
            answerPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                    "Failed to parse purchase data."), null);
            return true;
        }
        logDebug("Purchase signature successfully verified.");
        answerPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    private void answerPurchase(OnIabPurchaseFinishedListener listener, IabResult result,
                                Purchase purchase) {
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * The readiness and async checks run on the caller's thread, yet even their failures are
     * posted to the main looper, so this method never calls the listener directly.
     */
    public void queryInventoryAsync(final boolean querySkuDetails,
                                    final OnQueryInventoryFinishedListener listener) {
        if (!isReady()) {
            postInventory(listener, new IabResult(IABHELPER_NOT_READY,
                    "IAB helper is not set up."), null);
            return;
        }
        if (!flagStartAsync("refresh inventory")) {
            postInventory(listener, new IabResult(IABHELPER_ASYNC_IN_PROGRESS,
                    "Can't refresh inventory because " + mAsyncOperation + " is in progress."), null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseCache inv = new PurchaseCache();
                IabResult result;
                try {
                    int r = queryPurchases(inv);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(r, "Error refreshing inventory (querying owned items).");
                    } else if (querySkuDetails
                            && (r = querySkuDetails(inv)) != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(r, "Error refreshing inventory (querying prices of items).");
                    } else {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                // Ended before posting, so the listener, running later on the main thread, can
                // start another operation such as consumeAsync.
                flagEndAsync();
                // The inventory is handed over only on success, and partial results are dropped.
                postInventory(listener, result, result.isSuccess() ? inv : null);
            }
        }, "IabHelper-inventory").start();
    }

    private void postInventory(final OnQueryInventoryFinishedListener listener,
                               final IabResult result, final PurchaseCache inv) {
        logDebug("Inventory query finished: " + result);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery time, so an answer posted before dispose but run after it is
                // discarded.
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(result, inv);
                }
            }
        });
    }

    // Fills inv with the owned purchases whose signature verifies. Returns a response code.
    private int queryPurchases(PurchaseCache inv) throws RemoteException, JSONException {
        String continueToken = null;
        // Each page passes on the continuation token from the previous one. For example, a first
        // page carrying token t1 leads to a second call with t1, and a page without a token ends
        // the loop.
        do {
            // Re-read on every page, since a disconnect between pages clears the field.
            IInAppBillingService service = mService;
            if (service == null) {
                return IABHELPER_NOT_READY;
            }
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> sigList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // skus is only checked for presence; purchases are built from dataList and sigList.
            if (skus == null || dataList == null || sigList == null) {
                logError("Bundle returned from getPurchases() misses a required field.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                // When the signature list is shorter, the extra entries get a null signature, and
                // verifyPurchase rejects them.
                String sig = i < sigList.size() ? sigList.get(i) : null;
                // A purchase that fails verification is skipped with a warning instead of failing
                // the whole query.
                if (!verifyPurchase(mSignatureBase64, data, sig)) {
                    logWarn("Purchase signature verification FAILED, skipping: " + data);
                    continue;
                }
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data, sig);
                // A purchase without a token is still kept, and consume later refuses it with
                // MISSING_TOKEN.
                if (TextUtils.isEmpty(purchase.getToken())) {
                    logWarn("Owned purchase has no token: " + data);
                }
                inv.putPurchase(purchase);
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    // Adds the details of the owned items to inv. Returns a response code.
    private int querySkuDetails(PurchaseCache inv) throws RemoteException, JSONException {
        // Only SKUs of owned, verified purchases are queried; with none owned, no call is made and
        // OK is returned.
        List<String> skus = inv.getPurchaseIdsByType(ITEM_TYPE_INAPP);
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            IInAppBillingService service = mService;
            if (service == null) {
                return IABHELPER_NOT_READY;
            }
            // Copied because subList returns a view and putStringArrayList takes an ArrayList.
            ArrayList<String> batch = new ArrayList<>(
                    skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH)));
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, query);
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // The response code is read only when the list is missing, so a reply that has a list
            // is accepted whatever its code.
            if (list == null) {
                int response = getResponseCodeFromBundle(details);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                    return response;
                }
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : list) {
                inv.putSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Follows the pattern of queryInventoryAsync: early failures are posted too, and the worker
     * ends the async flag before posting.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!isReady()) {
            postConsume(listener, purchase, new IabResult(IABHELPER_NOT_READY,
                    "IAB helper is not set up."));
            return;
        }
        if (!flagStartAsync("consume")) {
            postConsume(listener, purchase, new IabResult(IABHELPER_ASYNC_IN_PROGRESS,
                    "Can't consume because " + mAsyncOperation + " is in progress."));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = consume(purchase);
                flagEndAsync();
                postConsume(listener, purchase, result);
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Runs on the worker thread and returns a result rather than throwing. A null purchase or a
     * non-inapp item gives INVALID_CONSUMPTION, an empty token gives MISSING_TOKEN and a lost
     * service gives NOT_READY; otherwise the service's code passes through.
     */
    private IabResult consume(Purchase purchase) {
        if (purchase == null || !ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of this type can't be consumed.");
        }
        String token = purchase.getToken();
        String sku = purchase.getSku();
        if (TextUtils.isEmpty(token)) {
            logError("Can't consume " + sku + ". No token.");
            return new IabResult(IABHELPER_MISSING_TOKEN,
                    "PurchaseInfo is missing token for sku: " + sku);
        }
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(IABHELPER_NOT_READY, "IAB helper is not set up.");
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Successfully consumed sku: " + sku);
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
            }
            logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
            return new IabResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    private void postConsume(final OnConsumeFinishedListener listener, final Purchase purchase,
                             final IabResult result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * All three must hold: setup finished, not disposed, and a connected service. A disconnect
     * alone makes it false.
     */
    private boolean isReady() {
        return mSetupDone && !mDisposed && mService != null;
    }

    /**
     * Tests and sets in one locked step, so two threads cannot both start; on refusal nothing
     * changes.
     */
    private boolean flagStartAsync(String operation) {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                logError("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
                return false;
            }
            mAsyncInProgress = true;
            mAsyncOperation = operation;
            logDebug("Starting async operation: " + operation);
            return true;
        }
    }

    /**
     * Clears unconditionally, so each successful flagStartAsync must be matched by exactly one
     * call on every path.
     */
    private void flagEndAsync() {
        synchronized (mAsyncLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncInProgress = false;
            mAsyncOperation = "";
        }
    }

    // RESPONSE_CODE may come as Integer or Long; a missing one means OK.
    private int getResponseCodeFromBundle(Bundle b) {
        // A missing bundle counts as a bad response, whereas getResponseCodeFromIntent reads a
        // missing intent as OK.
        if (b == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        return responseCodeOf(b.get(RESPONSE_CODE));
    }

    private int getResponseCodeFromIntent(Intent i) {
        // A null intent or one without extras yields OK, so a canceled purchase with no data logs
        // 0:OK.
        if (i == null || i.getExtras() == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return responseCodeOf(i.getExtras().get(RESPONSE_CODE));
    }

    private int responseCodeOf(Object o) {
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            // Narrowed with an int cast; for example, 7L becomes 7.
            return (int) ((Long) o).longValue();
        }
        // Any other type, such as a String, gives BAD_RESPONSE.
        logError("Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of purchaseJson
     * under the Base64 X.509 public key.
     */
    private boolean verifyPurchase(String base64PublicKey, String purchaseJson, String signature) {
        // Any empty input fails before any crypto work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(purchaseJson)
                || TextUtils.isEmpty(signature)) {
            logError("Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The JSON is hashed exactly as received, as UTF-8 bytes, so a re-serialized copy
            // would not verify.
            sig.update(purchaseJson.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // bad key, bad Base64 or bad signature bytes
            logError("Purchase verification failed: " + e);
            return false;
        }
    }

    /** Text for a response code, in the form "code:description". */
    public static String getResponseDesc(int code) {
        // getResponseDesc(7) gives 7:Item Already Owned, and an unlisted code such as 42 gives
        // 42:Unknown. Code 2 has a text but no named constant.
        String desc;
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: desc = "OK"; break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED: desc = "User Canceled"; break;
            case 2: desc = "Service Unavailable"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: desc = "Billing Unavailable"; break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: desc = "Item unavailable"; break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: desc = "Developer Error"; break;
            case BILLING_RESPONSE_RESULT_ERROR: desc = "Error"; break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: desc = "Item Already Owned"; break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: desc = "Item not owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: desc = "Remote exception during initialization"; break;
            case IABHELPER_BAD_RESPONSE: desc = "Bad response received"; break;
            case IABHELPER_VERIFICATION_FAILED: desc = "Purchase signature verification failed"; break;
            case IABHELPER_SEND_INTENT_FAILED: desc = "Send intent failed"; break;
            case IABHELPER_USER_CANCELLED: desc = "User cancelled"; break;
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown purchase response"; break;
            case IABHELPER_MISSING_TOKEN: desc = "Missing token"; break;
            case IABHELPER_UNKNOWN_ERROR: desc = "Unknown error"; break;
            case IABHELPER_INVALID_CONSUMPTION: desc = "Invalid consumption attempt"; break;
            case IABHELPER_NOT_READY: desc = "IAB helper not set up"; break;
            case IABHELPER_ASYNC_IN_PROGRESS: desc = "Another async operation in progress"; break;
            default: desc = "Unknown"; break;
        }
        return code + ":" + desc;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    private void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }

    private void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
