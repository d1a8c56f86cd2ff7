/*
 * Checks the guest login end to end. The guest extra makes the game itself open the login view and
 * click the guest button once init succeeds, so the test only launches the game, waits for the
 * first login result and checks it.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Runs the example game: init against the stand-in server, then a guest login from the login view.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest {

    @Test
    public void exampleGameLogsInAsGuest() {
        // The reset comes first because SDK singletons and dialogs kept from an earlier test would
        // otherwise leak in.
        GameTestSupport.resetSdk();
        Intent intent = new Intent().putExtra(ExampleGameActivity.EXTRA_PLAY_AS_GUEST, true);
        // setup() runs onCreate, so init starts here; the login itself happens later, inside
        // await, as the server's replies are delivered.
        final ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
        GameTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return !game.logins.isEmpty();
            }
        });
        assertTrue(game.initialized);
        LoginResult login = game.logins.get(0);
        assertEquals(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED, login.getLoginStatus());
        assertEquals(GameSDKUserBehaviorListener.LoginType.GUEST, login.getLoginType());
        assertFalse(login.getAccounts().isEmpty());
        assertFalse(login.getUserSID().isEmpty());
    }
}
