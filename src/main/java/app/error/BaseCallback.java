/*
 * Request-stage hooks where every method except the three-argument onFailure is an empty no-op, so
 * a subclass overrides only the stages it needs.
 */
package app.error;

import android.graphics.Bitmap;

import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.Map;

/**
 * 网络请求各阶段的回调，子类按需覆盖
 */
public class BaseCallback {

    public void onPrepare() {
    }

    public void showDialog() {
    }

    public void dismissDialog() {
    }

    public void onBytesReceived(byte[] bytes) {
    }

    public void onSuccess(String response) {
    }

    public void onFailure(int errorNo, String errorMsg) {
    }

    /**
     * detail 只用于日志，监听器收到的是 errorMsg
     */
    public void onFailure(int errorNo, String errorMsg, String detail) {
        SDKLoggerUtil.getLogger().e("request failed: " + detail);
        // Because of this delegation, a subclass that overrides only the two-argument overload
        // still receives every failure.
        onFailure(errorNo, errorMsg);
    }

    public void onBitmapResult(Map<String, String> headers, Bitmap bitmap) {
    }
}
