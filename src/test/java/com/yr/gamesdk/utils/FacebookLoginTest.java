/*
 * Drives the SDK login dialog's Facebook button under Robolectric and answers it as if
 * FacebookActivity had finished, then checks the game's recorded onLogin results and the requests
 * the server received. answerFacebook opens the login view, clicks the button, takes the started
 * FacebookActivity intent and feeds a result back through the game; facebookLogin builds a
 * signed-in result for it, and lastLogin waits until the game's logins list reaches a given
 * 1-based position. The SDK singleton, UserPrefs and MemberCache keep their state within a test,
 * so the sid-verification test builds on the sid its first Facebook login stores.
 */
package com.yr.gamesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener.LoginType;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener.Status;
import com.yr.gamesdk.manager.YRGameSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import example.ExampleGameActivity;
import example.ExampleGameApplication;
import example.GameTestSupport;
import storage2.MemberCache;
import storage2.UserPrefs;

/**
 * Facebook login from the login dialog and from the auto login of a Facebook member,
 * against the Facebook stand-in and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * Numbers the Facebook display names so each signed-in user gets a different one; being
     * static, it keeps counting across the tests of one run.
     */
    private static int counter;

    @Test
    public void facebookButtonLogsInThroughGuestAndLogoutEndsTheSession() {
        ExampleGameActivity game = GameTestSupport.startGame();
        // The nanoTime suffixes give the id and token a fresh value, so no member from an earlier
        // login is found again.
        String fbId = "fbu" + System.nanoTime();
        String token = "tok" + System.nanoTime();
        LoginResult login = facebookLogin(game, fbId, token);

        // the server was asked with the Facebook id and token
        JSONObject sent = ExampleGameApplication.server().lastRequest("/a/guest");
        // A Facebook login goes through the same /a/guest endpoint as a guest login; nuid carries
        // the Facebook user id and nsid carries the token.
        assertEquals("2", sent.getString("userType"));
        assertEquals(fbId, sent.getString("nuid"));
        assertEquals(token, sent.getString("nsid"));

        assertEquals(LoginType.FACEBOOK, login.getLoginType());
        assertEquals(Status.LOGIN_TYPE_SUCCEED, login.getLoginStatus());
        String account = UserPrefs.getUserName();
        // The account itself is the assertion message, so a failure shows the name that was
        // stored.
        assertTrue(account, account.startsWith("fb"));
        assertEquals(account, login.getAccounts());
        assertTrue(login.getUserSID().length() > 0);
        // the member is saved as a Facebook member with the server's sid
        Member member = MemberCache.getInstance().findMember(account);
        assertEquals(MemberCache.TYPE_THIRD_PARTY, member.getUserType());
        // The sid is also kept in the Facebook-specific UserPrefs slot, which later dialog and
        // auto logins read to skip Facebook.
        assertEquals(login.getUserSID(), UserPrefs.getFbUserSid());
        assertNotNull(AccessToken.getCurrentAccessToken());

        // Logout has to clear the Facebook SDK's current token as well as the session.
        YRGameSDKManager.getInstance().logout();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void cancelAndErrorResultsReportWithoutServerLogin() {
        ExampleGameActivity game = GameTestSupport.startGame();
        // Baseline for the end of the test: none of the three failing answers below may add a
        // /a/guest request.
        int guests = GameTestSupport.count("/a/guest");

        answerFacebook(game, Activity.RESULT_CANCELED, null);
        // The second argument counts callbacks in this game: the cancel is the 1st onLogin, the
        // error the 2nd and the unknown token the 3rd.
        assertEquals(Status.LOGIN_TYPE_CANCEL, lastLogin(game, 1).getLoginStatus());

        // RESULT_OK alone does not decide success: an EXTRA_ERROR extra turns the answer into a
        // failed login.
        Intent error = new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied");
        answerFacebook(game, Activity.RESULT_OK, error);
        LoginResult failed = lastLogin(game, 2);
        assertEquals(Status.LOGIN_TYPE_FAIRLY, failed.getLoginStatus());
        assertEquals(LoginType.FACEBOOK, failed.getLoginType());

        // Graph does not know the token's user: the login fails
        answerFacebook(game, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "unknown"));
        assertEquals(Status.LOGIN_TYPE_FAIRLY, lastLogin(game, 3).getLoginStatus());
        // An unchanged count proves that cancel, error and unknown-token answers are all reported
        // without a server login.
        assertEquals(guests, GameTestSupport.count("/a/guest"));
    }

    @Test
    public void storedSidIsVerifiedFromDialogAndAutoLoginAndARejectedOneLogsInAfresh() {
        ExampleGameActivity game = GameTestSupport.startGame();
        // This first login supplies the account and sid that every later step expects, and it is
        // onLogin number 1.
        facebookLogin(game, "fbu" + System.nanoTime(), "tok" + System.nanoTime());
        String account = UserPrefs.getUserName();
        String sid = UserPrefs.getFbUserSid();
        // Each following path is fenced by waiting for the verifySid count to rise by one more
        // than this baseline.
        int verifies = GameTestSupport.count("/verifySid");

        // a new login dialog: the stored sid is checked, Facebook is not opened
        YRGameSDKManager.getInstance().openLoginView();
        GameTestSupport.click(R.id.yr_sdk_ll_fb_login);
        GameTestSupport.awaitRequests("/verifySid", verifies + 1);
        // Index 2 because the facebookLogin above produced onLogin number 1.
        assertVerifiedLogin(lastLogin(game, 2), account, sid);
        // No started activity proves the stored sid was used and Facebook was not opened.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // auto login of the Facebook member: the countdown takes the same way
        assertTrue(YRGameSDKManager.getInstance().isCanAutoLoginView());
        // Advances the idle time past the auto-login countdown so it fires on its own, without a
        // click.
        GameTestSupport.idleFor(3100);
        GameTestSupport.awaitRequests("/verifySid", verifies + 2);
        assertVerifiedLogin(lastLogin(game, 3), account, sid);
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // a sid the server rejects falls back to a fresh Facebook login
        UserPrefs.setFbUserSid("not-a-sid");
        YRGameSDKManager.getInstance().openLoginView();
        GameTestSupport.click(R.id.yr_sdk_ll_fb_login);
        GameTestSupport.awaitRequests("/verifySid", verifies + 3);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        // Still three callbacks: the rejected verification reports no onLogin of its own and
        // leaves the user at FacebookActivity.
        assertEquals(3, game.logins.size());
    }

    /**
     * Checks type, status and that the sid handed to the game equals the one stored after the
     * first login.
     */
    private static void assertVerifiedLogin(LoginResult login, String account, String sid) {
        assertEquals(LoginType.FACEBOOK, login.getLoginType());
        assertEquals(Status.LOGIN_TYPE_SUCCEED, login.getLoginStatus());
        assertEquals(sid, login.getUserSID());
    }

    /** Taps the login dialog's Facebook button and signs in as the given Facebook user. */
    private static LoginResult facebookLogin(ExampleGameActivity game, String fbId, String token) {
        // Token, user id and name are the extras the SDK's Facebook result handling reads from the
        // returned intent.
        Intent data = new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)
                .putExtra(LoginManager.EXTRA_USER_ID, fbId)
                .putExtra(LoginManager.EXTRA_USER_NAME, "Player " + (++counter));
        answerFacebook(game, Activity.RESULT_OK, data);
        // Waits for one more onLogin than the game has recorded by the time the result has been
        // handed in.
        return lastLogin(game, game.logins.size() + 1);
    }

    /** Taps the Facebook button and hands FacebookActivity's result back through the game. */
    private static void answerFacebook(ExampleGameActivity game, int resultCode, Intent data) {
        YRGameSDKManager.getInstance().openLoginView();
        GameTestSupport.click(R.id.yr_sdk_ll_fb_login);
        // Consumes the queued start; if the button did not open Facebook this is null and the test
        // fails here.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        // Delivers the result to the game's onActivityResult, which passes it on to the SDK's
        // Facebook handling.
        shadowOf(game).receiveResult(started, resultCode, data);
    }

    /** Waits for the n-th onLogin and returns it. */
    private static LoginResult lastLogin(final ExampleGameActivity game, final int n) {
        // GameTestSupport.await keeps polling this callable until it returns true.
        GameTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return game.logins.size() >= n;
            }
        });
        // n is 1-based, so the n-th callback sits at index n - 1.
        return game.logins.get(n - 1);
    }
}
