/*
 * Sends one JSON body by blocking HTTP POST and reports the outcome to a BaseCallback on the main
 * thread, retrying on some failures by calling itself with a smaller iteration count. Entry
 * through request starts at iteration 1. An HTTP error or an exception then sleeps 3 s and retries
 * once at iteration 0, where failure is reported. A 200 response is passed to onSuccess whatever
 * its status, because iteration < 2 holds. Every call level, including each retry, runs the
 * finally block that disconnects and dismisses the callback's dialog.
 */
package app.http;

import android.text.TextUtils;

import app.error.BaseCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yr.gamesdk.R;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRetryClient {

    public static InputStream request(String uri, String jsonTostring, BaseCallback baseCallback){

        // Starting at 1 gives a total of two attempts for HTTP or connection failures.
        return requestWithRetry(uri, jsonTostring, 1, baseCallback);
    }

    /**
     * It blocks for up to 10 s to connect, 10 s to read and 3 s per retry sleep, so it must run
     * off the main thread. Only callbacks are moved onto the main handler.
     */
    public static InputStream requestWithRetry(String uri, String jsonTostring, int iteration, BaseCallback baseCallback){

        SDKLoggerUtil.getLogger().i("----iteration:" + iteration);

        String lastResponse = "";
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;

        try  {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            out = conn.getOutputStream();
            // The output stream is opened even when there is no body, so an empty POST is still
            // sent.
            if(jsonTostring != null && !TextUtils.isEmpty(jsonTostring)) {
                out.write(jsonTostring.getBytes());
                out.flush();
                out.close();
            }

            // Only 200 counts as a response. Any other code, including other 2xx codes, takes the
            // retry path below.
            if (conn.getResponseCode() == 200) {
                in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    lastResponse += line;
                }
                reader.close();
                // A body that does not parse into a JSON object throws here and ends in the outer
                // catch. It is then retried like a connection error.
                JSONObject obj = JSON.parseObject(lastResponse);
                if(obj.containsKey("status")){
                    // A status of "0" succeeds at once. At iteration 0 or 1 any status also
                    // succeeds, so the sleep-and-retry branch below needs a starting iteration of
                    // 2 or more.
                    if(obj.getString("status").equals("0") || iteration < 2){
                        callbackSuccess(baseCallback, lastResponse);
                    }else {
                        // Non-zero status: wait and retry while iterations remain
                        try{
                            Thread.sleep(3000);
                            SDKLoggerUtil.getLogger().e("-----KEY_STATUS iteration:%s-----", iteration);
                            // At iteration 3 the callback gets this response and the retry still
                            // runs, so the callback can be called more than once.
                            if(iteration == 3){
                                callbackSuccess(baseCallback, lastResponse);
                            }
                            requestWithRetry(uri, jsonTostring, iteration - 1, baseCallback);
                        }catch (InterruptedException e){
                            String msg = getResString(R.string.yr_sdk_networkbusy);
                            SDKLoggerUtil.getLogger().e(msg);
                            callbackSuccess(baseCallback, lastResponse);
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A JSON object with no status key is handed over unchanged. The listener is
                    // left to interpret it.
                    callbackSuccess(baseCallback, lastResponse);
                }

            } else {
                // Iteration 0 is the last attempt, so it reports failure rather than sleeping
                // again.
                if(iteration < 1){
                    String msg = getResString(R.string.yr_sdk_errornet);
                    SDKLoggerUtil.getLogger().e("code:502" + " msg:" + msg);
                    callbackFailure(baseCallback, msg);
                }else {
                    try{
                        Thread.sleep(3000);
                        SDKLoggerUtil.getLogger().e("-----exception iteration:%s-----", iteration);
                        // Starting at 3, failure is reported here on the first error while the
                        // retries continue at 2 and 1.
                        if(iteration == 3){
                            callbackFailure(baseCallback, "net connection fail ");
                        }
                        requestWithRetry(uri, jsonTostring, iteration - 1, baseCallback);
                    }catch (InterruptedException e){
                        String msg = getResString(R.string.yr_sdk_networkbusy);
                        SDKLoggerUtil.getLogger().e(msg);
                        callbackFailure(baseCallback, msg);
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Same countdown as for non-200 codes: iteration 0 reports failure, anything higher
            // sleeps 3 s and recurses.
            if(iteration < 1){
                callbackFailure(baseCallback, getResString(R.string.yr_sdk_errornet));
            }else {
                try{
                    Thread.sleep(3000);
                    SDKLoggerUtil.getLogger().e("-----exception iteration:%s-----", iteration);
                    if(iteration == 3){
                        callbackFailure(baseCallback, "net connection fail ");
                    }
                    requestWithRetry(uri, jsonTostring, iteration - 1, baseCallback);
                }catch (InterruptedException i){
                    String msg = getResString(R.string.yr_sdk_networkbusy);
                    SDKLoggerUtil.getLogger().e(msg);
                    callbackFailure(baseCallback, msg);
                    i.printStackTrace();
                }
            }
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Runs on every call level, so with retries the dialog is dismissed once per attempt.
            // It runs on the calling thread, not through the main handler.
            baseCallback.dismissDialog();
        }
        return in;
    }

    /**
     * Posting to the main handler makes onSuccess run on the UI thread, after this method has
     * returned.
     */
    private static void callbackSuccess(final BaseCallback callback, final String response){
        YRGameSDKManager.getInstance().getMainHandler().post(new Runnable() {
            public void run() {
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Unlike callbackSuccess, this checks for a null callback. The error number is always 0, and
     * the text is prefixed with " msg:".
     */
    private static void callbackFailure(final BaseCallback callback, final String msg){
        YRGameSDKManager.getInstance().getMainHandler().post(new Runnable() {
            public void run() {
                if(callback != null) {
                    SDKLoggerUtil.getLogger().e("call back fail msg:" + msg);
                    callback.onFailure(0, " msg:" + msg);
                }
            }
        });
    }

    public static String getResString(int resId){
        return ContextUtil.getApplicationContext().getResources().getString(resId);
    }
}
