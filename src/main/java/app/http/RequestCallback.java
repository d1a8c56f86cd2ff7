/*
 * Connects RequestManager's requests to an HttpResultListener and to an optional progress dialog.
 * At construction it copies the manager's dialog, keys, tag, parameters and activity, so later
 * changes to the manager do not affect requests already sent. Success and failure both end in
 * listener.onHttpResult, and the first key travels with each result so the listener can tell
 * requests apart.
 */
package app.http;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.error.BaseCallback;
import app.error.HttpResultListener;
import app.model.RequestParams;

import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class RequestCallback extends BaseCallback {

    private HttpResultListener listener;
    /**
     * The keys array from RequestManager.setKeys. Logging reads params[0], so it must hold at
     * least one entry before any result arrives.
     */
    private String[] params;
    /**
     * Held weakly so that a pending request does not keep the dialog, and through it the activity,
     * from being freed.
     */
    private WeakReference<Dialog> dialogRef = null;
    RequestParams requestParams;
    private String requestTag;
    private String listenerName;
    private String method;
    private String url;
    private boolean cancelable;
    private final Activity activity;

    public RequestCallback(RequestManager requestManager, String method, HttpResultListener listener, String url) {

        // RequestManager.getDialog returns the static dialog shared by all managers, so this
        // captures whichever dialog was created last.
        this.dialogRef = new WeakReference<>(requestManager.getDialog());

        this.listener = listener;
        this.params = requestManager.getKeys();

        this.url = url;

        // A request is cancelable only while the global network check is on and the manager allows
        // cancelling.
        cancelable = RequestManager.getNetworkCheckEnabled() && requestManager.getCancelable();
        requestTag = requestManager.getRequestTag();
        requestParams = requestManager.getRequestParams();
        listenerName = listener.getClass().getName();
        this.method = method;

        activity = requestManager.getActivity();
    }

    @Override
    public void showDialog() {
        super.showDialog();
        if (dialogRef.get() != null) {
            // Showing a dialog on a finishing activity can fail, so the dialog is shown only while
            // the activity is alive.
            if (activity != null && !activity.isFinishing()) {
                dialogRef.get().show();
            }
        } else {
            if (dialogRef.get() != null && dialogRef.get().isShowing()) {
                dialogRef.get().dismiss();
            }
        }
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
        super.onBytesReceived(bytes);
    }

    @Override
    public void onSuccess(final String response) {
        super.onSuccess(response);
        // An empty or null response is logged nowhere and never reaches the listener, so that
        // request gets no result at all.
        if (!TextUtils.isEmpty(response)) {
            SDKLoggerUtil.getLogger().printJson("net-success-flag:" + params[0], response);
            if (listener != null) {
                // The error number is always -1 on success and the error message is null.
                // Listeners can tell success apart by a non-null response.
                listener.onHttpResult(response, -1, params, null);
            }
        }
    }

    @Override
    public void onFailure(int errorNo, String errorMsg) {
        super.onFailure(errorNo, errorMsg);
        SDKLoggerUtil.getLogger().e("request onFailure-flag:" + params[0]);
        if (listener != null) {
            // Passes a null response with the caller's error number and text. For example,
            // RequestManager reports 502 when no network is available.
            listener.onHttpResult(null, errorNo, params, errorMsg);
        }
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        if (dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }
    }

    @Override
    public void onBitmapResult(Map<String, String> headers, Bitmap bitmap) {
        super.onBitmapResult(headers, bitmap);
    }
}
