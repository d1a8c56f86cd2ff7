/*
 * Reads a JSON response and tells the caller whether the server reported success, showing a toast
 * for failures that have a known message. A status of "0" is success. Other statuses are looked up
 * in ErrorMessages, and an empty response falls back to NetErrorMessages with the transport error.
 */
package app.http;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.yr.gamesdk.R;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import network.NetErrorMessages;

public class ResultChecker {
    private static final String TAG = ResultChecker.class.getSimpleName();

    public static final String SUCCESS_CODE = "0";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MSG = "msg";

    /**
     * Returns true only when data parses and its status is "0". A parse failure shows a generic
     * network toast. A JSON object with no status key returns false with no toast. An unknown
     * status code also returns false with no toast. Example: {"status":"91002"} shows that code's
     * resource string and returns false.
     */
    public static boolean checkResponse(String data, int errorNo, String errorMsg) {
        boolean isOK = false;
        if (!Utility.isNullOrEmpty(data)) {
            JSONObject json = null;
            try {
                json = JSONObject.parseObject(data);
            }catch(Exception e){
                SDKLoggerUtil.getLogger().e(TAG, "Json解析异常");
            }

            if (json == null) {
                ResultChecker.showToast(ContextUtil.getApplicationContext().getString(R.string.yr_sdk_neterror));
            } else if (json.containsKey(KEY_STATUS)) {
                String status = json.getString(KEY_STATUS);
                if (status.equals(SUCCESS_CODE)) {
                    isOK = true;
                } else {
                    if (!Utility.isNullOrEmpty(status)) {
                        String errorMessage = ErrorMessages.getErrorMessage(status);
                        if (!Utility.isNullOrEmpty(errorMessage)) {
                            ResultChecker.showToast(errorMessage);
                        }
                    }
                }
            }
        } else {
            // An empty data means the request failed in transport, so the message comes from the
            // error number and text rather than from a status.
            showToast(NetErrorMessages.getErrorMessage(errorNo, errorMsg));

            SDKLoggerUtil.getLogger().e(TAG, "netnet-error:errorNo=" + errorNo + "  errorMsg=" + errorMsg);
        }

        return isOK;
    }

    /**
     * Toast needs a thread with a Looper, so this must be called from the main thread, where
     * RequestCallback delivers results.
     */
    public static void showToast(String message) {
        Toast.makeText(ContextUtil.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
