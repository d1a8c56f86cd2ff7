/*
 * Tests GooglePurchaseUtil's purchase path with Play's billing service bound to a
 * PlayBillingStandIn object that holds the product and the owned purchases. A test first calls
 * startAndLogIn to log in as guest and set up that binding, then initPurchase to pass the public
 * half of an RSA key pair made here, then buy to launch the purchase flow, and finally handIn to
 * return a purchase signed with that key to the game's onActivityResult. The SDK then posts the
 * receipt to /p/google, reports a PayResult to the pays list, tracks an attribution event and
 * consumes the purchase at Play. The server is shared across tests, so every test that changes its
 * settings resets them in a finally block.
 */
package com.yr.gamesdk.utils.payutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.vending.billing.BuyScreenStandIn;
import com.android.vending.billing.PlayBillingStandIn;
import com.appsflyer.AppsFlyerLib;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.imp.GameSDKPayListener.PayStatus;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import example.ExampleGameActivity;
import example.ExampleGameApplication;
import example.GameTestSupport;
import standin.GameServer;
import storage2.OrderCache;

/** Google Play purchases through GooglePurchaseUtil, and the top-up helper. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The one product registered with the billing object and bought in every test.
     */
    private static final String SKU = "gems100";
    private static final String PAY = "/p/google";
    /**
     * Each key pair is generated once when the class loads; a purchase signed with OTHER_KEYS must
     * fail the check against KEYS' public key.
     */
    private static final KeyPair KEYS = newKeyPair();
    private static final KeyPair OTHER_KEYS = newKeyPair();

    private ExampleGameActivity game;
    private PlayBillingStandIn billing;
    /**
     * Collects every PayResult handed to the listener passed in initPurchase, in arrival order.
     */
    private final List<PayResult> pays = new ArrayList<>();

    @Test
    public void paidPurchaseIsConsumedReportedAndReleased() throws Exception {
        startAndLogIn();
        initPurchase();
        String cpOrder = "cp" + System.nanoTime();
        GooglePurchaseUtil.getInstance().buy(SKU, cpOrder);
        ShadowActivity.IntentSenderRequest flow = shadowOf(game).getLastIntentSenderRequest();
        assertNotNull("purchase flow launched", flow);
        // The purchase flow's request code, which handIn reuses when it returns Play's answer.
        assertEquals(1001, flow.requestCode);

        String json = purchaseJson(cpOrder);
        // Registering the purchase as owned lets the test watch it disappear once the SDK consumes
        // it.
        billing.addPurchase(json, sign(KEYS, json));
        int before = GameTestSupport.count(PAY);
        handIn(json, sign(KEYS, json));
        GameTestSupport.awaitRequests(PAY, before + 1);
        GameTestSupport.await(() -> !pays.isEmpty());

        JSONObject sent = server().lastRequest(PAY);
        // receiptData is the purchase JSON in Base64, so decoding must give back the exact signed
        // text.
        assertEquals(json, decode(sent.getString("receiptData")));
        // The developer payload set by purchaseJson comes back as cpOrderId.
        assertEquals(cpOrder, sent.getString("cpOrderId"));
        PayResult paid = pays.get(0);
        assertEquals(PayStatus.SUCCEED, paid.getPayStatus());
        // The order id comes from the server: "YR" followed only by digits.
        assertTrue(paid.getOrderID(), paid.getOrderID().matches("YR\\d+"));
        // 1.99 follows from the product's 1990000 micros (1990000 / 1000000 = 1.99).
        assertEquals(1.99, paid.getPrice(), 1e-9);
        assertEquals("USD", paid.getCurrency());
        // the purchase is reported to attribution with its revenue
        List<AppsFlyerLib.TrackedEvent> events = AppsFlyerLib.getInstance().getTrackedEvents();
        // The purchase is expected to be the most recent tracked event.
        AppsFlyerLib.TrackedEvent purchase = events.get(events.size() - 1);
        assertEquals("af_purchase", purchase.getName());
        assertEquals(1.99, (Double) purchase.getValues().get("af_revenue"), 1e-9);
        // consumed at Play: the stand-in no longer holds it
        GameTestSupport.await(() -> owned().isEmpty());

        // release disposes the billing helper: its service connection is unbound
        YRGameSDKManager.getInstance().release();
        // Exactly one service connection was unbound, the one bound for billing.
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void unpaidAndForgedPurchasesAreNotReported() throws Exception {
        startAndLogIn();
        initPurchase();
        int before = GameTestSupport.count(PAY);

        // the buy screen answers unpaid (cancelled)
        GooglePurchaseUtil.getInstance().buy(SKU, "cpUnpaid");
        ShadowActivity.IntentSenderRequest flow = shadowOf(game).getLastIntentSenderRequest();
        // The pending intent's saved intent is the one that launches BuyScreenStandIn; its result
        // code and intent are then passed back to the game.
        Intent screen = shadowOf(((RoboIntentSender) flow.intentSender).getPendingIntent()).getSavedIntent();
        Activity buyScreen = Robolectric.buildActivity(BuyScreenStandIn.class, screen).create().get();
        shadowOf(game).callOnActivityResult(flow.requestCode, shadowOf(buyScreen).getResultCode(),
                shadowOf(buyScreen).getResultIntent());
        // The helper refuses a buy while its billing thread runs, so the test waits before the
        // second buy.
        awaitBillingIdle();

        // a purchase signed with another key
        GooglePurchaseUtil.getInstance().buy(SKU, "cpForged");
        // A new request object proves the second buy started after the cancelled one.
        assertNotSame("second purchase flow launched", flow, shadowOf(game).getLastIntentSenderRequest());
        String json = purchaseJson("cpForged");
        // This purchase is never added to the billing object, and its signature does not match the
        // key given to initPurchase.
        handIn(json, sign(OTHER_KEYS, json));

        // There is no event to wait for, so settle gives any request that was wrongly sent time to
        // reach the server before counting.
        settle();
        assertEquals(before, GameTestSupport.count(PAY));
        assertTrue(pays.toString(), pays.isEmpty());
    }

    @Test
    public void refusedPaymentIsKeptAndSentAgainOnNextInit() throws Exception {
        startAndLogIn();
        initPurchase();
        // The finally block restores payment acceptance even when an assertion fails, since later
        // tests share the server.
        try {
            server().setAcceptingPayments(false);
            String cpOrder = "cp" + System.nanoTime();
            GooglePurchaseUtil.getInstance().buy(SKU, cpOrder);
            String json = purchaseJson(cpOrder);
            billing.addPurchase(json, sign(KEYS, json));
            int before = GameTestSupport.count(PAY);
            handIn(json, sign(KEYS, json));
            GameTestSupport.awaitRequests(PAY, before + 1);
            GameTestSupport.await(() -> !pays.isEmpty());
            // A refused payment is reported to the listener as FAILURE.
            assertEquals(PayStatus.FAILURE, pays.get(0).getPayStatus());
            List<OrderJson> kept = OrderCache.getInstance().loadOrders();
            assertEquals(1, kept.size());
            String token = JSON.parseObject(json).getString("purchaseToken");
            // The kept order is stored under the purchase's purchaseToken.
            assertEquals(token, kept.get(0).getGooglePayOrderID());

            // the server accepts again: the next init sends the kept order and forgets it
            server().setAcceptingPayments(true);
            // A second initPurchase is what triggers sending the kept order again.
            initPurchase();
            GameTestSupport.awaitRequests(PAY, before + 2);
            // loadOrders returns null, not an empty list, once the kept order is gone.
            GameTestSupport.await(() -> OrderCache.getInstance().loadOrders() == null);
            JSONObject sent = server().lastRequest(PAY);
            assertEquals(json, decode(sent.getString("receiptData")));
            assertEquals(cpOrder, sent.getString("cpOrderId"));
            // The resend adds no second result to pays.
            assertEquals(1, pays.size());
        } finally {
            server().setAcceptingPayments(true);
        }
    }

    @Test
    public void topUpHelperStartsInsteadOfPurchaseFlow() {
        // Set before startAndLogIn because the values reach the SDK through the /init reply.
        server().setTopUpHelper(1, "com.example.topup");
        try {
            startAndLogIn(); // /init hands out wflag 1 and the helper's package
            initPurchase();
            // With the helper configured, buy starts the helper app instead of a Play purchase
            // flow.
            GooglePurchaseUtil.getInstance().buy(SKU, "cpTopUp", "attach");

            ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            assertNotNull("top-up helper started", started);
            assertEquals(new ComponentName("com.example.topup", "com.yr.recharge.ui.RechareActivity"),
                    started.intent.getComponent());
            assertEquals(GameSDKConfig.TOP_UP_HELP_REQUEST_CODE, started.requestCode);
            // The helper receives the product id and the game's order id as JSON in a single
            // extra.
            JSONObject model = JSON.parseObject(
                    started.intent.getStringExtra(UniqueIdentifierUtil.TOP_UP_MODEL_KEY));
            assertEquals(SKU, model.getString("productID"));
            assertEquals("cpTopUp", model.getString("orderID"));
            // Null proves that no Play purchase flow was launched at all.
            assertNull("no purchase flow", shadowOf(game).getLastIntentSenderRequest());
        } finally {
            server().setTopUpHelper(0, "");
            // Resets the manager's flag that /init set, so later tests use the normal purchase
            // path.
            YRGameSDKManager.getInstance().setCurrentGooglePayIsMormal(0);
        }
    }

    // ---- helpers ----

    /** Starts the game, logs in as guest and sets up the device's Play Store with the stand-in. */
    private void startAndLogIn() {
        game = GameTestSupport.startGame();
        YRGameSDKManager.getInstance().openLoginView();
        GameTestSupport.click(R.id.yr_sdk_tv_tourist_login);
        GameTestSupport.await(() -> !game.logins.isEmpty());

        // Installing the com.android.vending package makes the Play Store appear present on the
        // device.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app().getPackageManager()).installPackage(vending);
        billing = new PlayBillingStandIn(app());
        // Price in micros, as Play billing reports it, with currency and title.
        billing.addProduct(SKU, 1990000L, "USD", "100 gems");
        // An intent with this action and package is bound to the billing object, so the SDK's
        // bindService reaches it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /** Initialises purchases and waits until billing is ready and its inventory query ended. */
    private void initPurchase() {
        // The public key in X.509 encoding as one-line Base64, the form the SDK verifies
        // signatures with.
        String publicKey = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
        GooglePurchaseUtil.getInstance().initPurchaseData(game, publicKey, pays::add);
        awaitBillingIdle();
    }

    // The helper refuses a buy while its inventory/consume thread runs.
    private static void awaitBillingIdle() {
        // Ready means a payment can be made and no billing thread is still running.
        GameTestSupport.await(() -> GooglePurchaseUtil.getInstance().canMakePayMent() && !billingThreadAlive());
    }

    private static boolean billingThreadAlive() {
        // Detects the helper's billing worker by its "IabHelper-" thread-name prefix.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("IabHelper-") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Play's answer to the purchase flow, handed to the game's onActivityResult. */
    private void handIn(String json, String signature) {
        // Carries the purchase data and signature under the extra keys Play's in-app billing
        // returns from its purchase flow.
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(game).callOnActivityResult(1001, Activity.RESULT_OK, data);
    }

    private List<String> owned() {
        // Queries owned in-app items the way the billing API does, with no continuation token, so
        // only the first page is read.
        return billing.getPurchases(3, app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    // Lets a wrongly sent request reach the server before counting.
    private static void settle() throws InterruptedException {
        // Gives about 200 ms in 20 steps, draining the main looper after each sleep.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String purchaseJson(String payload) {
        long n = System.nanoTime();
        // The true flag keeps keys in insertion order, so the serialized text is stable.
        JSONObject o = new JSONObject(true);
        o.put("orderId", "GPA." + n);
        o.put("packageName", app().getPackageName());
        o.put("productId", SKU);
        o.put("purchaseTime", System.currentTimeMillis());
        o.put("purchaseState", 0);
        // The game's order id rides in developerPayload, which the server request returns as
        // cpOrderId.
        o.put("developerPayload", payload);
        // A token unique to this purchase, later matched against the kept order.
        o.put("purchaseToken", "token" + n);
        return o.toJSONString();
    }

    private static String sign(KeyPair keys, String text) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, the signature scheme Play uses for purchase data.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        sig.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exception because this runs in static field initialisers.
            throw new IllegalStateException(e);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static GameServer server() {
        return ExampleGameApplication.server();
    }
}
