/*
 * Robolectric tests that drive the SDK's account dialogs (welcome-back auto login, change and find
 * password, release, logout, user info, key hash, orientation and the quit dialog) by tapping
 * views, then checking the callbacks recorded on ExampleGameActivity, per-path server request
 * counts, toasts and MemberCache. Each test starts a fresh game through GameTestSupport.startGame,
 * and most first create an account with register, which walks the login dialog's register link and
 * waits for /a/regp, /a/regf and the register callback. Request counts are always read just before
 * an action and compared after it, so the checks don't depend on what earlier steps sent. The tap
 * helper idles the main looper after each click, so a dialog opened by the click is there when
 * dialog() is next read.
 */
package dialog;

import static example.GameTestSupport.awaitRequests;
import static example.GameTestSupport.count;
import static example.GameTestSupport.dialog;
import static example.GameTestSupport.idleFor;
import static example.GameTestSupport.toast;
import static example.GameTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.bean.UserInfo;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener.LoginType;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener.Status;
import com.yr.gamesdk.manager.YRGameSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Callable;

import example.ExampleGameActivity;
import example.ExampleGameApplication;
import example.GameTestSupport;
import storage2.MemberCache;

/** Auto login, passwords, logout, user info, quit, and MemberCache. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Static, so it keeps rising across every test in the class; it makes two names built in the
     * same test differ even when their nanoTime suffixes match.
     */
    private static int counter;
    /**
     * The SDK singleton; every test and helper drives this one instance, so a dialog or login left
     * by one step is seen by the next.
     */
    private final YRGameSDKManager sdk = YRGameSDKManager.getInstance();

    // Welcome back logs the saved account in by countdown or tap; switch opens login
    @Test
    public void autoLoginLogsTheSavedAccountIn() throws Exception {
        ExampleGameActivity game = GameTestSupport.startGame();
        assertFalse(sdk.isCanAutoLoginView()); // nothing saved yet
        String name = register(game, "secret12", "");

        // register saved the new member, so the welcome-back dialog now shows, and its
        // switch-account view holds the account name.
        assertTrue(sdk.isCanAutoLoginView());
        assertTrue(sdk.isCanAutoLoginView()); // asked again while the first one shows
        assertEquals(name, text(dialog(), R.id.yr_sdk_login_tv_switch_account));
        // Idling 3000 ms runs the welcome countdown out, which logs the saved account in with no
        // tap; awaitLogin(game, 1) also proves that only one login was reported.
        idleFor(3000);
        assertLogin(awaitLogin(game, 1), Status.LOGIN_TYPE_SUCCEED, LoginType.ACCOUNTS, name);

        assertTrue(sdk.isCanAutoLoginView());
        // Tapping the login button skips the countdown; it must be the second callback, for the
        // same account.
        tap(dialog(), R.id.yr_sdk_re_system_login);
        assertLogin(awaitLogin(game, 2), Status.LOGIN_TYPE_SUCCEED, LoginType.ACCOUNTS, name);

        assertTrue(sdk.isCanAutoLoginView());
        Dialog welcome = dialog();
        // The switch button closes the welcome dialog and opens the login dialog, which is
        // recognised by its title string.
        tap(welcome, R.id.yr_sdk_login_tv_switch_btn);
        assertFalse(welcome.isShowing());
        assertEquals(game.getString(R.string.yr_sdk_login_tile), text(dialog(), R.id.yr_sdk_tv_title));

        GameTestSupport.resetSdk(); // member still saved, SDK not initialised
        assertFalse(sdk.isCanAutoLoginView());
    }

    // A guest member auto logs in through /a/guest; a failed attempt reports FAIRLY once
    @Test
    public void guestAutoLoginSucceedsAndReportsFailure() throws Exception {
        ExampleGameActivity game = GameTestSupport.startGame();
        sdk.openLoginView();
        // The tourist button logs in as a guest; the account name comes from the callback, because
        // the test does not choose it.
        tap(dialog(), R.id.yr_sdk_tv_tourist_login);
        String guest = awaitLogin(game, 1).getAccounts();

        assertTrue(sdk.isCanAutoLoginView());
        // The countdown logs the guest in again, reported with LoginType.GUEST.
        idleFor(3000);
        assertLogin(awaitLogin(game, 2), Status.LOGIN_TYPE_SUCCEED, LoginType.GUEST, guest);

        assertTrue(sdk.isCanAutoLoginView());
        // Read before the network is cut, to prove that the failed attempt sends no /a/guest
        // request.
        int guests = count("/a/guest");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null); // network gone before the countdown ends
        // 3500 ms runs past the 3000 ms countdown; with no network the attempt must end as exactly
        // the third callback, with LOGIN_TYPE_FAIRLY and the GUEST type.
        idleFor(3500);
        assertEquals(3, game.logins.size());
        assertEquals(Status.LOGIN_TYPE_FAIRLY, game.logins.get(2).getLoginStatus());
        assertEquals(LoginType.GUEST, game.logins.get(2).getLoginType());
        assertEquals(guests, count("/a/guest"));
    }

    // Change password checks its input, saves the new password, and login uses it
    @Test
    public void changePasswordSavesTheNewPassword() throws Exception {
        ExampleGameActivity game = GameTestSupport.startGame();
        String name = register(game, "oldpass1", "");
        // The dialog is idled for 300 ms before its rows are read; row 0 is prefilled with the
        // logged-in account name.
        sdk.openChangePwdView();
        idleFor(300);
        Dialog change = dialog();
        assertEquals(name, row(change, 0).getText().toString());
        // Baseline for /a/changepwd, so each step below can prove whether it sent a request.
        int requests = count("/a/changepwd");

        // Rows 1 and 2 are the old and new passwords; equal values are rejected locally with a
        // toast and no request.
        type(row(change, 1), "oldpass1");
        type(row(change, 2), "oldpass1");
        tap(change, R.id.yr_sdk_re_system_login);
        assertEquals(game.getString(R.string.yr_sdk_newpasswordnochange), toast());
        assertEquals(requests, count("/a/changepwd"));

        // A wrong old password does reach the server (count rises by one), which answers with the
        // old-password-failed toast, and the cached password stays oldpass1.
        type(row(change, 1), "wrongold");
        type(row(change, 2), "newpass1");
        tap(change, R.id.yr_sdk_re_system_login);
        awaitRequests("/a/changepwd", requests + 1);
        assertEquals(game.getString(R.string.yr_sdk_oldpwfail), toast());
        assertEquals("oldpass1", MemberCache.getInstance().findMember(name).getUserPassword());

        // Only row 1 is retyped; row 2 still holds newpass1 from the previous try. This request
        // succeeds, the cache takes newpass1 and the dialog closes.
        type(row(change, 1), "oldpass1");
        tap(change, R.id.yr_sdk_re_system_login);
        awaitRequests("/a/changepwd", requests + 2);
        assertEquals(game.getString(R.string.yr_sdk_passwordchangesuccess), toast());
        assertEquals("newpass1", MemberCache.getInstance().findMember(name).getUserPassword());
        assertFalse(change.isShowing());

        // the reopened login dialog holds the new password, and the server takes it
        Dialog login = dialog();
        assertEquals(game.getString(R.string.yr_sdk_login_tile), text(login, R.id.yr_sdk_tv_title));
        tap(login, R.id.yr_sdk_re_system_login);
        assertLogin(awaitLogin(game, 1), Status.LOGIN_TYPE_SUCCEED, LoginType.ACCOUNTS, name);
        // Reads the password field of the latest /a/login body, proving that the login dialog sent
        // the newly cached password.
        assertEquals("newpass1", ExampleGameApplication.server().lastRequest("/a/login").getString("password"));

        sdk.openLoginView();
        // The login dialog's change-password icon opens the change-password dialog, which is
        // recognised by its title.
        tap(dialog(), R.id.yr_sdk_login_item_iv_change_pwd);
        assertEquals(game.getString(R.string.yr_sdk_chage_password), text(dialog(), R.id.yr_sdk_tv_title));
    }

    // Wrong password → error dialog → find password; e-mail checked locally and by server
    @Test
    public void findPasswordSendsMailToTheAccountsAddress() throws Exception {
        ExampleGameActivity game = GameTestSupport.startGame();
        // nanoTime makes the address unique, so the server can tie it to this account alone.
        String email = "m" + System.nanoTime() + "@example.com";
        String name = register(game, "secret12", email);
        sdk.openLoginView();
        Dialog login = dialog();
        type(login.findViewById(R.id.yr_sdk_login_item_login_ed_use), name);
        type(login.findViewById(R.id.yr_sdk_login_item_login_ed_pwd), "wrong123");
        // The wrong password is sent and rejected; the error dialog that follows has a confirm
        // button that opens find password.
        int logins = count("/a/login");
        tap(login, R.id.yr_sdk_re_system_login);
        awaitRequests("/a/login", logins + 1);
        tap(dialog(), R.id.setting_BtnConfirm);
        idleFor(300);
        Dialog find = dialog();
        assertEquals(game.getString(R.string.yr_sdk_findpassword), text(find, R.id.yr_sdk_tv_title));
        assertEquals(name, row(find, 0).getText().toString());
        int resets = count("/a/resetpwd");

        // Row 1 takes the e-mail; a malformed one is rejected locally, with no /a/resetpwd
        // request.
        type(row(find, 1), "not-an-email");
        tap(find, R.id.yr_sdk_re_system_login);
        assertEquals(game.getString(R.string.yr_sdk_please_input_valid_email), toast());
        assertEquals(resets, count("/a/resetpwd"));

        // A well-formed address that differs from the registered one does go to the server, which
        // answers with the e-mail-differs toast; the dialog stays open for another try.
        type(row(find, 1), "other@example.com");
        tap(find, R.id.yr_sdk_re_system_login);
        awaitRequests("/a/resetpwd", resets + 1);
        assertEquals(game.getString(R.string.yr_sdk_emaildiff), toast());
        assertTrue(find.isShowing());

        // The registered address gets the mail-sent toast, closes find password and returns to the
        // login dialog.
        type(row(find, 1), email);
        tap(find, R.id.yr_sdk_re_system_login);
        awaitRequests("/a/resetpwd", resets + 2);
        assertEquals(game.getString(R.string.yr_sdk_sendemailsuccess), toast());
        assertFalse(find.isShowing());
        assertEquals(game.getString(R.string.yr_sdk_login_tile), text(dialog(), R.id.yr_sdk_tv_title));
    }

    // Release closes the SDK's dialogs (and the countdown); logout forgets the login
    @Test
    public void releaseClosesDialogsAndLogoutForgetsTheLogin() throws Exception {
        ExampleGameActivity game = GameTestSupport.startGame();
        String name = login(game);
        assertTrue(sdk.isCanAutoLoginView());
        Dialog welcome = dialog();
        sdk.openLoginView();
        Dialog login = dialog();
        // The constructor alone shows this dialog, as the next dialog() read relies on, so release
        // has three dialogs to close.
        new FindPasswordDialog(game, name);
        Dialog find = dialog();
        // Baseline to prove that the welcome countdown, still running when release is called,
        // sends no login.
        int logins = count("/a/login");

        sdk.release();
        assertFalse(welcome.isShowing());
        assertFalse(login.isShowing());
        assertFalse(find.isShowing());
        // 3000 ms is the countdown length used above; an unchanged /a/login count shows that
        // release stopped it.
        idleFor(3000);
        assertEquals(logins, count("/a/login"));

        // After logout there is no auto login, and getUserInfo reports empty strings rather than
        // null.
        sdk.logout();
        assertFalse(sdk.isCanAutoLoginView());
        UserInfo info = sdk.getUserInfo();
        assertEquals("", info.getAccounts());
        assertEquals("", info.getUserSID());
    }

    // User info after login, key hash of the package signature, orientation
    @Test
    public void userInfoKeyHashAndOrientation() throws Exception {
        ExampleGameActivity game = GameTestSupport.startGame();
        String name = login(game);
        UserInfo info = sdk.getUserInfo();
        assertEquals(name, info.getAccounts());
        assertEquals(game.logins.get(0).getUserSID(), info.getUserSID()); // non-empty

        // The package's signature is replaced with known bytes; getKeyHash must equal the Base64
        // (DEFAULT flags, which end in a newline) of the SHA-1 digest of those bytes.
        byte[] cert = "example-certificate".getBytes("UTF-8");
        PackageInfo pkg = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        pkg.signatures = new Signature[]{new Signature(cert)};
        byte[] sha = MessageDigest.getInstance("SHA").digest(cert);
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), YRGameSDKManager.getKeyHash());

        // setQualifiers changes the running configuration, and getOrientation follows it on each
        // call.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(YRGameSDKManager.ORIENTATION_LANDSCAPE, YRGameSDKManager.getOrientation());
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(YRGameSDKManager.ORIENTATION_PORTRAIT, YRGameSDKManager.getOrientation());
    }

    // The back key shows the exit dialog; its cancel closes it
    @Test
    public void backKeyShowsTheQuitDialog() {
        ExampleGameActivity game = GameTestSupport.startGame();
        // Both down and up are dispatched, as a real key press would send them.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the key is consumed: the game goes on behind the dialog
        assertFalse(game.isFinishing());
        Dialog quit = dialog();
        assertTrue(quit.isShowing());
        assertEquals(game.getString(R.string.yr_sdk_exitgame), text(quit, R.id.tv_dialog_title));
        // The dialog's confirm button carries the cancel label, so tapping it closes the dialog
        // without finishing the activity.
        assertEquals(game.getString(R.string.yr_sdk_cancel), text(quit, R.id.setting_BtnConfirm));
        tap(quit, R.id.setting_BtnConfirm);
        assertFalse(quit.isShowing());
        assertFalse(game.isFinishing());
    }

    // Rules of MemberCache: last login, valid accounts, bound third-party login, clearLastLogin
    @Test
    public void memberCacheRules() {
        GameTestSupport.startGame();
        MemberCache cache = MemberCache.getInstance();
        String a = uniqueName("ma");
        String b = uniqueName("mb");
        String guest = uniqueName("mg");
        // addMember marks the member it adds as the last login; adding a again moves the mark back
        // to a.
        cache.addMember(a, "passA1");
        cache.addMember(b, "passB1");
        assertEquals(b, cache.getLastLoginMember().getUserName());
        cache.addMember(a, "passA1");
        assertEquals(a, cache.getLastLoginMember().getUserName());

        // A guest and an account with an empty password are both left out of loadValidAccounts,
        // leaving only a and b.
        cache.saveMember(guest, "", MemberCache.TYPE_GUEST, false);
        cache.addMember(uniqueName("mc"), ""); // account without password
        List<Member> valid = cache.loadValidAccounts();
        assertEquals(2, valid.size());
        for (Member m : valid) {
            assertTrue(m.getUserName().equals(a) || m.getUserName().equals(b));
        }

        // Saving b again as TYPE_THIRD_PARTY with the flag true keeps b's stored password and
        // TYPE_ACCOUNT type, and makes b the last login.
        cache.saveMember(b, "", MemberCache.TYPE_THIRD_PARTY, true);
        Member bound = cache.getLastLoginMember();
        assertEquals(b, bound.getUserName());
        assertEquals("passB1", bound.getUserPassword());
        assertEquals(MemberCache.TYPE_ACCOUNT, bound.getUserType());

        // clearLastLogin drops only the last-login mark; the member and its password stay cached.
        cache.clearLastLogin();
        assertNull(cache.getLastLoginMember());
        assertEquals("passB1", cache.findMember(b).getUserPassword());
    }

    // ---- helpers ----

    /** Registers a fresh account through the login dialog's register link; returns its name. */
    private String register(final ExampleGameActivity game, String password, String email) {
        String name = uniqueName("acc");
        // Baselines for both requests: /a/regp is sent when the form opens, /a/regf when it is
        // submitted.
        int uids = count("/a/regp");
        int regs = count("/a/regf");
        sdk.openLoginView();
        tap(dialog(), R.id.yr_sdk_tv_use_register);
        // The form is read only after /a/regp has gone out and 300 ms have been idled.
        awaitRequests("/a/regp", uids + 1);
        idleFor(300);
        Dialog form = dialog();
        // Rows 0, 1 and 2 are name, password and e-mail; an empty e-mail is typed as it is.
        type(row(form, 0), name);
        type(row(form, 1), password);
        type(row(form, 2), email);
        // Captured before submit; the wait below ends only when the register callback has landed,
        // which the /a/regf count alone does not show.
        final int registered = game.registers.size();
        tap(form, R.id.yr_sdk_re_system_login);
        awaitRequests("/a/regf", regs + 1);
        GameTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return game.registers.size() > registered;
            }
        });
        return name;
    }

    /** Registers an account, then logs it in from the prefilled login dialog. */
    private String login(ExampleGameActivity game) {
        String name = register(game, "secret12", "");
        // The login dialog opened right after register comes prefilled with the new account, so
        // only the button is tapped.
        sdk.openLoginView();
        tap(dialog(), R.id.yr_sdk_re_system_login);
        assertLogin(awaitLogin(game, 1), Status.LOGIN_TYPE_SUCCEED, LoginType.ACCOUNTS, name);
        return name;
    }

    /**
     * Waits until at least n login callbacks exist, then asserts exactly n, so an extra unexpected
     * login fails the test; returns the nth one, counting from 1.
     */
    private static LoginResult awaitLogin(final ExampleGameActivity game, final int n) {
        GameTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return game.logins.size() >= n;
            }
        });
        assertEquals(n, game.logins.size());
        return game.logins.get(n - 1);
    }

    /**
     * Checks status, type and account name, and that the SID is not empty.
     */
    private static void assertLogin(LoginResult r, Status status, LoginType type, String name) {
        assertEquals(status, r.getLoginStatus());
        assertEquals(type, r.getLoginType());
        assertEquals(name, r.getAccounts());
        assertFalse(r.getUserSID().isEmpty());
    }

    /**
     * Prefix, counter, then the low eight decimal digits of nanoTime; for example prefix acc,
     * counter 3 and suffix 12345678 give acc3_12345678.
     */
    private static String uniqueName(String prefix) {
        return prefix + (++counter) + "_" + (System.nanoTime() % 100000000L);
    }

    /**
     * Returns the edit text of the index-th row of the dialog's yr_sdk_lv_border list, found by
     * child position, so the rows must already be laid out.
     */
    private static TextView row(Dialog dialog, int index) {
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.yr_sdk_lv_border);
        return (TextView) rows.getChildAt(index).findViewById(R.id.yr_sdk_login_item_login_edtext);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets the click handlers and any dialog they show run
     * before the next assertion.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
