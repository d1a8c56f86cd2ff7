/*
 * Builds and sends SDK HTTP requests in a fluent style. A caller does create(), then setKeys,
 * setRequestParams and optionally createDialog, then getAsync, postAsync or postWithParams. Each
 * send wraps the listener in a RequestCallback, checks connectivity, and hands the request to
 * network.HttpRequest. When offline it calls onFailure(502, …) right away. Signing, the network
 * check and the progress dialog are static, so they are shared by every instance and every thread.
 */
package app.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.error.BaseCallback;
import app.error.HttpResultListener;
import app.model.RequestParams;

import com.yr.gamesdk.R;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.widget.ChangePasswordDialog;

import network.DefaultRetryPolicy;
import network.HttpRequest;

public class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();

    private Object owner;
    private String[] keys;
    /**
     * Global switch read by addSign. Turning it off stops the sign parameter for all later
     * requests.
     */
    private static boolean signEnabled = true;
    /**
     * Global switch. When off, no RequestCallback is cancelable, whatever setCancelable says.
     */
    private static boolean networkCheckEnabled = true;
    private boolean cancelable = true;
    private String requestTag;
    /**
     * Timeouts in milliseconds: 15 s normally, 300 s when the SDK is in debug mode.
     */
    private static final int TIMEOUT = 15000;
    private static final int DEBUG_TIMEOUT = 300000;

    public static RequestManager create() {
        return new RequestManager();
    }

    public static boolean getSignEnabled() {
        return RequestManager.signEnabled;
    }

    public static void setSignEnabled(boolean enabled) {
        RequestManager.signEnabled = enabled;
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public static boolean getNetworkCheckEnabled() {
        return RequestManager.networkCheckEnabled;
    }

    public static void setNetworkCheckEnabled(boolean enabled) {
        RequestManager.networkCheckEnabled = enabled;
    }

    public String[] getKeys() {
        return this.keys;
    }

    RequestParams requestParams;
    public RequestParams getRequestParams() {
        return requestParams;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * The first key is used both as the sign key for POSTs and as the log flag in RequestCallback,
     * so it must be set before doPost or postWithParams. Otherwise getKeys()[0] throws.
     */
    public RequestManager setKeys(String... keys) {
        this.keys = keys;
        return this;
    }

    public RequestManager setRequestParams(RequestParams params) {
        this.requestParams = params;
        return this;
    }

    /**
     * Static, so only one dialog exists across all RequestManager instances. Creating or
     * dismissing a dialog through any instance affects every other instance.
     */
    public static Dialog dialog;
    private Activity activity;
    public RequestManager createDialog(Activity activity, String title, boolean cancelable) {
        // Closes any dialog left by an earlier request before a new one replaces the shared field.
        dismissDialog();

        if(activity != null) {
            this.activity = activity;
            // With a null activity the earlier dialog is still cleared, and no new dialog or
            // activity is recorded.
            dialog = new ChangePasswordDialog(activity);
            dialog.setCancelable(cancelable);
            dialog.setTitle(title);
        }
        return this;
    }

    public RequestManager createDialog(Activity activity, boolean cancelable) {
        dismissDialog();

        if(activity != null) {
            this.activity = activity;
            dialog = new ChangePasswordDialog(activity);
            dialog.setCancelable(cancelable);
        }
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Dismisses only if showing, then always clears the field, so getDialog returns null until a
     * new dialog is created.
     */
    public static void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public RequestManager setDialog(Dialog dialog) {
        // Writes the static field through the instance, so it replaces the dialog for all
        // managers.
        this.dialog = dialog;
        return this;
    }

    public RequestManager setOwner(Object owner) {
        this.owner = owner;
        return this;
    }

    public void getAsync(String url, HttpResultListener listener) {
        if (owner == null) {
            // If no owner was set, the listener becomes the request tag, which ties the request to
            // that listener object.
            owner = listener;
        }
        this.doGet(url, new RequestCallback(this, "get", listener, url));
    }

    public void postAsync(String url, HttpResultListener listener) {
        if (owner == null) {
            owner = listener;
        }
        this.doPost(url, new RequestCallback(this, "post", listener, url));
    }

    public void doGet(String url, BaseCallback baseCallback) {
        // addSign adds a sign parameter to requestParams itself, so the same RequestParams object
        // must not be reused without resigning it.
        addSign(requestParams);
        validateParams(url, requestParams);
        if(isNetworkAvailable(ContextUtil.getApplicationContext())) {
            new HttpRequest.Builder().url(url).get()
                    .params(requestParams != null ? requestParams : new RequestParams())
                    .tag(owner != null ? owner : url)
                    .callback(baseCallback).execute();
        } else {
            // Uses a three-argument onFailure from BaseCallback and is called at once on the
            // caller's thread, not posted to the main thread.
            baseCallback.onFailure(502, ContextUtil.getApplicationContext().getString(R.string.yr_sdk_net_without_links),
                    ContextUtil.getApplicationContext().getString(R.string.yr_sdk_network_without_links_intercept));
        }
    }

    public void doPost(String url, BaseCallback baseCallback) {
        addSign(requestParams);
        validateParams(url, requestParams);

        if(isNetworkAvailable(ContextUtil.getApplicationContext())) {
            String[] arrKeys = getKeys();
            // An empty or null first key gives an empty sign key rather than being skipped.
            String signkey = arrKeys[0];
            new HttpRequest.Builder().url(url)
                    .retryPolicy(new DefaultRetryPolicy(YRGameSDKManager.isIsDebugModel() ? DEBUG_TIMEOUT : TIMEOUT, 0, 1.0F))
                    .params(requestParams != null ? requestParams : new RequestParams()).retries(1)
                    .signKey(Utility.isNullOrEmpty(signkey) ? "" : signkey)
                    .tag(owner != null ? owner : url).callback(baseCallback).execute();
        } else {
            baseCallback.onFailure(502, ContextUtil.getApplicationContext().getString(R.string.yr_sdk_net_without_links),
                    ContextUtil.getApplicationContext().getString(R.string.yr_sdk_network_without_links_intercept));
        }
    }

    /**
     * Unlike doPost, this never calls addSign, so the params are sent exactly as given. It builds
     * its own callback without setRequestParams.
     */
    public void postWithParams(String url, RequestParams params, HttpResultListener listener) {
        if (owner == null) {
            owner = listener;
        }
        RequestCallback baseCallback = new RequestCallback(this, "post", listener, url);

        SDKLoggerUtil.getLogger().e(TAG, params != null ? params.toLogString() : "null");
        if(isNetworkAvailable(ContextUtil.getApplicationContext())) {
            String[] arrKeys = getKeys();
            String signkey = arrKeys[0];
            new HttpRequest.Builder().url(url)
                    .retryPolicy(new DefaultRetryPolicy(YRGameSDKManager.isIsDebugModel() ? DEBUG_TIMEOUT : TIMEOUT, 0, 1.0F))
                    .params(params != null ? params : new RequestParams()).retries(1)
                    .signKey(Utility.isNullOrEmpty(signkey) ? "" : signkey)
                    .tag(owner != null ? owner : url).callback(baseCallback).execute();
        } else {
            baseCallback.onFailure(502, ContextUtil.getApplicationContext().getString(R.string.yr_sdk_net_without_links),
                    ContextUtil.getApplicationContext().getString(R.string.yr_sdk_network_without_links_intercept));
        }
    }

    public static void addSign(RequestParams requestParams) {
        if (signEnabled) {
            // The sign is computed before it is put into the map, so it covers only the other
            // parameters and never itself.
            String sign = Signer.generateSign(requestParams);

            if (requestParams == null) {
                requestParams = new RequestParams();
            }
            requestParams.put(ApiUrls.KEY_SIGN, sign);
        }
    }

    public void validateParams(final String url, RequestParams requestParams) {
        if (requestParams == null) {
            requestParams = new RequestParams();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that exists but is not connected, counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }
}
