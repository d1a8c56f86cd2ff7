/*
 * Robolectric tests that drive the SDK through the example game, its server and small local
 * HttpServer instances. Each test starts the game with GameTestSupport and checks one path,
 * including the sign, retry, error-message and result-check rules the request paths rest on.
 * Shared singletons such as GameSDKConfig, the example server and the SDK manager are put back in
 * finally blocks, so later tests see default settings. Asynchronous results are awaited either by
 * idling the main looper or by polling with GameTestSupport.await until a callback fills a holder.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.FacebookException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yr.gamesdk.R;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.GameSDKException;
import com.yr.gamesdk.utils.GameSDKRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import app.error.BaseCallback;
import app.error.HttpResultListener;
import app.model.RequestParams;
import attribution.AppsFlyerTracker;
import example.ExampleGameActivity;
import example.ExampleGameApplication;
import example.GameTestSupport;
import network.DefaultRetryPolicy;
import network.NetErrorMessages;
import storage2.PrefsHelper;

/**
 * Start, server init, retrying POST, GET, stored settings and no network, and
 * the sign, retry, error-message and result-check rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Base address of the example server; its host is also used for the local test servers.
     */
    private static final String ADDRESS = ExampleGameApplication.address();

    @Test
    public void sdkInitializeRecordsInstallAndRejectsMissingIds() {
        ExampleGameActivity game = GameTestSupport.startGame();
        GameSDKConfig config = GameSDKConfig.getInstance();
        // Cleared before sdkInitialize, so the assertion only sees what this call records.
        AppsFlyerTracker.installInfo = "";
        AppsFlyerTracker.installInfoCount = 0;
        YRGameSDKManager.sdkInitialize(game.getApplication());
        // sdkInitialize ends by starting attribution, which fills installInfo; the test expects
        // the organic install type in it.
        assertTrue(AppsFlyerTracker.installInfo, AppsFlyerTracker.installInfo.contains("Install Type: Organic"));
        try {
            // Each bad config makes the next sdkInitialize throw. An empty app id or app key gives
            // GameSDKRuntimeException; an empty Facebook app id gives FacebookException.
            config.init("", ExampleGameApplication.APP_KEY, ADDRESS, ExampleGameApplication.FB_APP_ID);
            assertThrows(GameSDKRuntimeException.class, game);
            config.init(ExampleGameApplication.APP_ID, "", ADDRESS, ExampleGameApplication.FB_APP_ID);
            assertThrows(GameSDKRuntimeException.class, game);
            config.init(ExampleGameApplication.APP_ID, ExampleGameApplication.APP_KEY, ADDRESS, "");
            assertThrows(FacebookException.class, game);
        } finally {
            // Puts the valid ids back, because GameSDKConfig is a singleton shared with later
            // tests.
            config.init(ExampleGameApplication.APP_ID, ExampleGameApplication.APP_KEY, ADDRESS,
                    ExampleGameApplication.FB_APP_ID);
        }
    }

    @Test
    public void serverInitStoresHelperAndToastsErrorStatus() {
        ExampleGameActivity game = GameTestSupport.startGame();
        YRGameSDKManager sdk = YRGameSDKManager.getInstance();
        try {
            // The server will report a top-up helper of type 1 with this package, which init must
            // copy into the SDK manager.
            ExampleGameApplication.server().setTopUpHelper(1, "com.example.topup");
            // -1 is a marker value. A successful init must replace it with a value equal to
            // getOrientation().
            sdk.setScreenOrientation(-1);
            assertTrue(init(game));
            assertEquals("com.example.topup", sdk.getPackageName());
            assertEquals(1, sdk.getCurrentGooglePayIsMormal());
            assertEquals(YRGameSDKManager.getOrientation(), YRGameSDKManager.getScreenOrientation());
            assertNotEquals(-1, YRGameSDKManager.getScreenOrientation());

            // the server does not know this app id: 90001
            GameSDKConfig.getInstance().setAppId("99999");
            // With the unknown app id, init reports false and toasts the message string for that
            // error code.
            assertFalse(init(game));
            assertEquals(game.getString(R.string.yr_sdk_er_90001_code), GameTestSupport.toast());
        } finally {
            GameSDKConfig.getInstance().setAppId(ExampleGameApplication.APP_ID);
            ExampleGameApplication.server().setTopUpHelper(0, "");
            sdk.setPackageName("");
            sdk.setCurrentGooglePayIsMormal(0);
        }
    }

    @Test
    public void retryClientPostsJsonThenFailsAfterRetry() throws Exception {
        GameTestSupport.startGame();
        final List<String> bodies = new ArrayList<>();
        // An array so the anonymous handler can read a status that the test changes between
        // requests.
        final int[] status = {200};
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = read(ex.getRequestBody());
                bodies.add(ex.getRequestMethod() + " " + body);
                // The reply echoes the request body under v, so each result can be matched to its
                // request.
                reply(ex, status[0], "{\"status\":\"0\",\"v\":" + body + "}");
            }
        });
        try {
            String url = url(server, "/pay");
            final List<String> results = new ArrayList<>();
            BaseCallback callback = new BaseCallback() {
                public void onSuccess(String response) {
                    results.add("ok " + response);
                }

                public void onFailure(int errorNo, String errorMsg) {
                    results.add("fail " + errorMsg);
                }
            };
            // a second request before the first answer is delivered keeps each body apart
            HttpRetryClient.request(url, "{\"a\":1}", callback);
            HttpRetryClient.request(url, "{\"a\":3}", callback);
            // Idling runs the posted callbacks. The assertions then check that both bodies arrived
            // in order and that each success carries its own echo.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[POST {\"a\":1}, POST {\"a\":3}]", bodies.toString());
            assertEquals("[ok {\"status\":\"0\",\"v\":{\"a\":1}}, ok {\"status\":\"0\",\"v\":{\"a\":3}}]",
                    results.toString());

            // 500: one retry after 3 s, then onFailure
            status[0] = 500;
            results.clear();
            HttpRetryClient.request(url, "{\"a\":2}", callback);
            shadowOf(Looper.getMainLooper()).idle();
            // Four bodies: the two earlier requests plus the first try and the one retry of this
            // request.
            assertEquals(4, bodies.size());
            assertEquals(1, results.size());
            // The failure text must include the yr_sdk_errornet resource string.
            assertTrue(results.get(0), results.get(0).startsWith("fail")
                    && results.get(0).contains(HttpRetryClient.getResString(R.string.yr_sdk_errornet)));
        } finally {
            // stop(0) closes the server at once and frees its port, even after a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void getAsyncDeliversBodyOfGet() throws Exception {
        GameTestSupport.startGame();
        final List<String> seen = new ArrayList<>();
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getQuery());
                reply(ex, 200, "{\"status\":\"0\",\"got\":\"yes\"}");
            }
        });
        try {
            RequestParams params = new RequestParams();
            params.put("roleId", "r1");
            Recorder listener = new Recorder();
            // setKeys labels the request; the listener gets the keys back, so keys[0] reads
            // get_key in the recorded line.
            RequestManager.create().setKeys("get_key").setRequestParams(params)
                    .getAsync(url(server, "/info"), listener);
            listener.await();
            // Recorded as body, errorNo -1 on success, key, and a null message.
            assertEquals("{\"status\":\"0\",\"got\":\"yes\"} -1 get_key null", listener.results.get(0));
            // The query holds the params followed by a sign parameter, so GET requests are signed
            // too.
            assertTrue(seen.toString(), seen.get(0).startsWith("GET roleId=r1&sign="));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void prefsHelperKeepsValuesAndNotifiesListener() {
        GameTestSupport.startGame();
        PrefsHelper prefs = PrefsHelper.getInstance();
        final List<String> heard = new ArrayList<>();
        PrefsHelper.PrefsChangeListener listener = new PrefsHelper.PrefsChangeListener() {
            public void onSharedPreferenceChanged(android.content.SharedPreferences p, String key) {
                heard.add(key);
            }
        };
        // Registered before the writes so each put can be heard, and removed in finally so the
        // listener does not outlive the test.
        prefs.registerListener(listener);
        try {
            prefs.putInt("core_int", 42);
            // 1L << 40 is 1099511627776, larger than any int, so it checks that longs keep their
            // full range.
            prefs.putLong("core_long", 1L << 40);
            prefs.putString("core_str", "hello");
            HashMap<String, Integer> object = new HashMap<>();
            object.put("coins", 7);
            // getObject must give back a map equal to the one stored.
            prefs.putObject("core_obj", object);
            // Change notices come through the main looper, so it is idled before heard is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(42, prefs.getInt("core_int", 0));
            assertEquals(1L << 40, prefs.getLong("core_long", 0));
            assertEquals("hello", prefs.getString("core_str", null));
            assertEquals(object, prefs.getObject("core_obj"));
            // A missing key returns the given default.
            assertEquals(-1, prefs.getInt("core_missing", -1));
            assertTrue(heard.toString(), heard.contains("core_str") && heard.contains("core_obj"));
        } finally {
            prefs.unregisterListener(listener);
        }
    }

    @Test
    public void offlineRequestFailsWith502WithoutReachingServer() {
        ExampleGameActivity game = GameTestSupport.startGame();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the SDK treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Server request counts before the test. They must be unchanged at the end, which shows
        // nothing was sent.
        int inits = GameTestSupport.count("/init");
        int logins = GameTestSupport.count("/a/login");

        // the SDK's own init: its listener fails and toasts "no network"
        assertFalse(init(game));
        assertEquals(game.getString(R.string.yr_sdk_net_without_links), GameTestSupport.toast());

        Recorder listener = new Recorder();
        RequestManager.create().setKeys("offline").setRequestParams(new RequestParams())
                .postAsync(ApiUrls.LOGIN_URL, listener);
        // No await is needed: the listener has already been called with 502 and the no-network
        // message before postAsync returns.
        assertEquals("null 502 offline " + game.getString(R.string.yr_sdk_net_without_links),
                listener.results.get(0));
        assertEquals(inits, GameTestSupport.count("/init"));
        assertEquals(logins, GameTestSupport.count("/a/login"));
    }

    @Test
    public void signIsMd5OfSortedEntriesWithAppKeyAndStable() throws Exception {
        GameTestSupport.startGame();
        RequestParams params = new RequestParams();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", 3);
        params.put("a", "4"); // a key put again keeps only the last value
        // Sign source: entries sorted by key and joined as k=v with &, then || and the app key.
        // For a=4, b=2, c=3 that is a=4&b=2&c=3|| plus the key, hashed to lower-case hex MD5.
        String expected = md5("a=4&b=2&c=3||" + ExampleGameApplication.APP_KEY);
        assertEquals(expected, Signer.generateSign(params));
        RequestManager.addSign(params);
        RequestManager.addSign(params); // the sign itself is left out of the source
        assertEquals(expected, params.toJsonObject().getString("sign"));
        // Three params plus the sign give 4, so the second addSign replaced the sign rather than
        // adding one.
        assertEquals(4, params.toJsonObject().size());
    }

    @Test
    public void retryPolicyGrowsTimeoutThenGivesUp() throws Exception {
        GameTestSupport.startGame();
        // Starting timeout 1000 ms, one retry, multiplier 0.5: each handleError adds half of the
        // current timeout.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(1000, 1, 0.5f);
        GameSDKException error = new GameSDKException("down");
        policy.handleError(error);
        // 1000 + 1000 × 0.5 = 1500.
        assertEquals(1500, policy.getCurrentTimeout());
        assertEquals(1, policy.getRetryCount());
        try {
            // The second error goes past the single allowed retry and is rethrown as the same
            // object.
            policy.handleError(error);
            fail("retries used up");
        } catch (GameSDKException e) {
            assertSame(error, e);
        }
        // The timeout still grows before the throw: 1500 + 750 = 2250.
        assertEquals(2250, policy.getCurrentTimeout());
    }

    @Test
    public void resultCheckerAndNetErrorMessagesMapFailures() {
        ExampleGameActivity game = GameTestSupport.startGame();
        String busy = game.getString(R.string.yr_sdk_networkbusy);
        String serverBusy = game.getString(R.string.yr_sdk_net_busy);
        // Failures with code -1 are mapped by their exception text. A refused connection and a
        // null message give the busy string, IllegalArgumentException gives the parameter error,
        // and other IOExceptions give the server-busy string.
        assertEquals(busy, NetErrorMessages.getErrorMessage(-1, "java.net.ConnectException: refused"));
        assertEquals(game.getString(R.string.yr_sdk_paramerror),
                NetErrorMessages.getErrorMessage(-1, "java.lang.IllegalArgumentException: bad"));
        assertEquals(serverBusy, NetErrorMessages.getErrorMessage(-1, "java.io.IOException: reset"));
        assertEquals(busy, NetErrorMessages.getErrorMessage(-1, null));
        // Code 502 maps to the no-network message; a code with no mapping, such as 418, gives
        // null.
        assertEquals(game.getString(R.string.yr_sdk_net_without_links), NetErrorMessages.getErrorMessage(502, "x"));
        assertNull(NetErrorMessages.getErrorMessage(418, "x"));

        // A body that is not JSON fails the check and toasts the network-error string.
        assertFalse(ResultChecker.checkResponse("<html>oops</html>", -1, null));
        assertEquals(game.getString(R.string.yr_sdk_neterror), GameTestSupport.toast());

        // a path the server does not know: 404 reaches the listener, ResultChecker toasts it
        Recorder listener = new Recorder();
        RequestManager.create().setKeys("missing").setRequestParams(new RequestParams())
                .postAsync(ADDRESS + "/missing", listener);
        listener.await();
        // The 404 arrives as errorNo with a null result; ResultChecker then rejects it and toasts
        // the server-busy string.
        assertTrue(listener.results.get(0), listener.results.get(0).startsWith("null 404 missing"));
        assertFalse(listener.checked);
        assertEquals(serverBusy, GameTestSupport.toast());
    }

    // ---- helpers ----

    /** Records each onHttpResult as "result errorNo key msg" and runs ResultChecker on it. */
    private static class Recorder implements HttpResultListener {
        final List<String> results = new ArrayList<>();
        boolean checked;

        public void onHttpResult(String result, int errorNo, String[] keys, String errorMsg) {
            results.add(result + " " + errorNo + " " + keys[0] + " " + errorMsg);
            // Keeps ResultChecker's verdict so tests can assert on it.
            checked = ResultChecker.checkResponse(result, errorNo, errorMsg);
        }

        /**
         * Polls through GameTestSupport.await until the first result has been recorded.
         */
        void await() {
            GameTestSupport.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !results.isEmpty();
                }
            });
        }
    }

    /**
     * Runs initCorrectionSDK and waits for its callback, then returns the success flag. The
     * Boolean array lets the anonymous callback write the result; null means not yet called.
     */
    private static Boolean init(ExampleGameActivity game) {
        final Boolean[] result = {null};
        YRGameSDKManager.getInstance().initCorrectionSDK(game, new YRGameSDKManager.InitializeCallback() {
            public void onInitialized(boolean isSuccess) {
                result[0] = isSuccess;
            }
        });
        GameTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /**
     * Requires sdkInitialize to throw exactly the given class; a subclass fails the equality
     * check. fail() throws AssertionError, which is not a RuntimeException, so it is not caught
     * here.
     */
    private static void assertThrows(Class<? extends RuntimeException> type, ExampleGameActivity game) {
        try {
            YRGameSDKManager.sdkInitialize(game.getApplication());
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
        }
    }

    /** A test server on the stand-in server's loopback host and a free port. */
    private static HttpServer serve(HttpHandler handler) throws IOException {
        // Binds to the host of ADDRESS on port 0, so the system picks a free port.
        InetAddress host = InetAddress.getByName(URI.create(ADDRESS).getHost());
        HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        // Builds the URL from the host of ADDRESS and the port the server actually got.
        return "http://" + URI.create(ADDRESS).getHost() + ":" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        // The content length is the UTF-8 byte count, not the string length.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // Decodes the whole collected body as UTF-8.
        return out.toString("UTF-8");
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // b & 0xff turns the signed byte into 0 to 255, so it prints as two hex digits; -1
            // becomes ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
