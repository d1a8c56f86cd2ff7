/*
 * Sends one HTTP request set up through Builder. execute posts onPrepare and showDialog to the
 * main thread, then runs perform on a new thread. perform calls send in a loop and retries only on
 * exceptions; a non-2xx status fails at once. Each outcome goes through deliver, which dismisses
 * the dialog on the main thread before onSuccess or onFailure runs. Every attempt reads its
 * timeout from the retry policy again, so a policy that grows its timeout lengthens each retry.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import app.error.BaseCallback;
import app.error.ErrorHandler;
import app.model.RequestParams;

import com.yr.gamesdk.utils.GameSDKException;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 在后台线程发送请求：POST 时参数为 JSON（设置了 rawBody 时发送 rawBody），GET 时参数放在查询串里。
 * 超时和重试由 retryPolicy 决定，结果在主线程回调。
 */
public class HttpRequest {

    private static final String TAG = HttpRequest.class.getSimpleName();
    /**
     * One handler on the main looper, shared by all requests, so every callback runs on the UI
     * thread in the order it was posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final RequestConfig config;
    private final RequestParams params;
    private final BaseCallback callback;
    private final boolean get;
    private final String signKey;

    private HttpRequest(Builder builder) {
        config = builder.config;
        // Missing params or callback are replaced by empty defaults, so later code never checks
        // them for null.
        params = builder.params != null ? builder.params : new RequestParams();
        callback = builder.callback != null ? builder.callback : new BaseCallback();
        get = builder.get;
        signKey = builder.signKey;
    }

    private void execute() {
        // This post is queued before the worker thread starts, and the result is posted to the
        // same queue later, so onPrepare and showDialog always run before dismissDialog.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPrepare();
                callback.showDialog();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        }).start();
    }

    private void perform() {
        // Counts tries. With maxRetries 1: attempt 1 fails and goes to the policy; attempt 2 fails
        // with 2 > 1 and ends in fail(-1, ...). That allows at most maxRetries + 1 sends.
        int attempts = 0;
        while (true) {
            attempts++;
            try {
                final String body = send();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // getBytes() uses the platform default charset here, not config.charset.
                        callback.onBytesReceived(body.getBytes());
                        callback.onSuccess(body);
                    }
                });
                return;
            } catch (HttpCodeException e) {
                fail(e.code, e.getMessage());
                return;
            } catch (Exception e) {
                SDKLoggerUtil.getLogger().e(TAG, "request %s failed (%s): %s", config.tag, signKey, e);
                try {
                    // The count check runs before the policy, so whichever limit comes first ends
                    // the loop. The policy can also end it by throwing GameSDKException from
                    // handleError.
                    if (attempts > config.maxRetries) {
                        throw new GameSDKException(e);
                    }
                    config.retryPolicy.handleError(new GameSDKException(e));
                } catch (GameSDKException last) {
                    // The failure carries code -1 and the text of the original exception, not of
                    // the wrapper.
                    fail(-1, e.toString());
                    return;
                }
            }
        }
    }

    private String send() throws Exception {
        String address = config.url;
        // GET puts the params in the query string; POST sends no query and puts them in the body
        // instead.
        String query = get ? query() : "";
        if (query.length() > 0) {
            address += (address.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // The same policy value bounds both connecting and each read.
            conn.setConnectTimeout(config.retryPolicy.getCurrentTimeout());
            conn.setReadTimeout(config.retryPolicy.getCurrentTimeout());
            if (get) {
                conn.setRequestMethod("GET");
            } else {
                // A set rawBody is sent exactly as given, in place of the JSON form of the params;
                // either one is encoded in config.charset.
                byte[] payload = (params.getRawBody() != null ? params.getRawBody()
                        : params.toJsonObject().toJSONString()).getBytes(config.charset);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=" + config.charset);
                OutputStream out = conn.getOutputStream();
                out.write(payload);
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 500, ends the request with that code
            // and no retry.
            if (code < 200 || code >= 300) {
                throw new HttpCodeException(code, conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Decoded in the same charset that was used for the request body.
            return bytes.toString(config.charset);
        } finally {
            // Runs on success, on HTTP errors and on exceptions alike, so each attempt releases
            // its connection.
            conn.disconnect();
        }
    }

    private String query() throws Exception {
        StringBuilder query = new StringBuilder();
        // Each key and value is URL-encoded. Values go through String.valueOf, so a null value is
        // sent as the text "null".
        for (Map.Entry<String, Object> entry : params.toJsonObject().entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), config.charset)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), config.charset));
        }
        return query.toString();
    }

    private void fail(final int code, final String message) {
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, message);
            }
        });
    }

    private void deliver(final Runnable result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Always dismisses the dialog first, on success and on failure.
                callback.dismissDialog();
                result.run();
            }
        });
    }

    private static class HttpCodeException extends Exception {
        final int code;

        HttpCodeException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Builder {
        private final RequestConfig config = new RequestConfig();
        private RequestParams params;
        private BaseCallback callback;
        private boolean get;
        private String signKey;

        public Builder url(String url) {
            config.url = url;
            return this;
        }

        public Builder params(RequestParams params) {
            this.params = params;
            // The params are kept both here and in config.payload; send reads them from the params
            // field.
            config.payload = params;
            return this;
        }

        public Builder tag(Object tag) {
            // String.valueOf turns a null tag into the text "null".
            config.tag = String.valueOf(tag);
            return this;
        }

        public Builder callback(BaseCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder retryPolicy(ErrorHandler retryPolicy) {
            config.retryPolicy = retryPolicy;
            return this;
        }

        /**
         * Sets maxRetries; perform then allows up to retries + 1 sends in all.
         */
        public Builder retries(int retries) {
            config.maxRetries = retries;
            return this;
        }

        public Builder signKey(String signKey) {
            this.signKey = signKey;
            return this;
        }

        /**
         * Nothing switches a builder back to POST once this is called.
         */
        public Builder get() {
            this.get = true;
            return this;
        }

        /**
         * Each call starts a new request, but every request built from this builder shares the
         * same RequestConfig object.
         */
        public void execute() {
            new HttpRequest(this).execute();
        }
    }
}
