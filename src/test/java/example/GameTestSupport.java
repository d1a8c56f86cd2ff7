/*
 * Helpers that the tests call in sequence. resetSdk clears SDK static state by reflection, and
 * startGame launches ExampleGameActivity and waits for init. The await helpers alternate real
 * sleeps with draining Robolectric's main looper, because the SDK's HTTP work runs on other
 * threads and its callbacks are queued on that looper. Dialog helpers act on whichever dialog was
 * shown last, and request counts come from the shared GameServer.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: a fresh SDK state, the example game started against the stand-in
 * server, waiting for HTTP replies, and touching the SDK's dialogs as a player would.
 */
public final class GameTestSupport {

    private GameTestSupport() {
    }

    /** Drops the SDK's singletons and open dialogs that hold the previous test's context or state. */
    public static void resetSdk() {
        try {
            // Each class and field is looked up by name, so a renamed one makes the whole reset
            // fail with an IllegalStateException.
            clear("storage2.MemberCache", "instance", "prefs");
            clear("storage2.OrderCache", "instance", "prefs");
            clear("storage2.PrefsHelper", "instance");
            clear("com.yr.gamesdk.utils.FacebookLoginHelper", "instance");
            clear("com.yr.gamesdk.utils.payutils.GooglePurchaseUtil", "instance");
            clear("com.yr.gamesdk.utils.FloatMenuHelper", "floatMenu");
            clear("app.http.RequestManager", "dialog");
            clear("dialog.LoginDialog", "dialog");
            clear("dialog.RegisterDialog", "dialog");
            clear("dialog.FindPasswordDialog", "dialog");
            clear("dialog.ChangePasswordDialog", "dialog");
            clear("dialog.WebDialog", "dialog");
            clear("dialog.AutoLoginDialog", "dialog", "countDownTimer");
            // Setting the flag back to false makes the manager read as not yet initialized for the
            // next test.
            Field initialized = Class.forName("com.yr.gamesdk.manager.YRGameSDKManager").getDeclaredField("sdkInitialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each named field must be static and writable: set(null, ...) throws on an instance field,
     * and a static final field can't be set even after setAccessible.
     */
    private static void clear(String className, String... fields) throws Exception {
        Class<?> type = Class.forName(className);
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Resets the SDK, starts the example game and waits for the server init. */
    public static ExampleGameActivity startGame() {
        resetSdk();
        final ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return game.initialized != null;
            }
        });
        return game;
    }

    /** Runs the main looper until the condition holds, letting background HTTP calls finish. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before each sleep, so one that already holds returns at
            // once without idling. Otherwise each round waits 10 ms and then runs what the main
            // looper has queued, which gives roughly 1000 rounds before the 10 s deadline.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the server has answered the given number of requests to the path. */
    public static void awaitRequests(final String path, final int count) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The check uses >= rather than ==, so requests beyond count still end the wait.
                return ExampleGameApplication.server().requestCount(path) >= count;
            }
        });
        // the reply reaches the main looper shortly after the server counted the request
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 10 ms give that reply about 300 ms to be delivered and run.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Advances the main looper's clock, running what was posted with a delay. */
    public static void idleFor(long millis) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Tasks due within millis on the looper's clock run; the 50 ms real sleep before it gives
        // background threads time to post them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(int id) {
        // findViewById gives null when the latest dialog has no such view, and the click then
        // throws; idling afterwards runs what the click posted.
        dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static int count(String path) {
        return ExampleGameApplication.server().requestCount(path);
    }
}
