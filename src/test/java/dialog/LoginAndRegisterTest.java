/*
 * Robolectric tests of the login dialog, register form, guest login, saved-account popup and guest
 * or Facebook bind, checking the results reported to ExampleGameActivity, the values in UserPrefs
 * and MemberCache, and the request bodies recorded by ExampleGameApplication's server. The helpers
 * chain: openLogin shows the login dialog, openRegisterForm taps its register link and waits for
 * /a/regp, shownForm waits for the rows, fillForm types into the rows in order, and submitForm
 * taps submit and waits for the request. Where a server call is involved, waits go on request
 * counts or callback list sizes, each read just before the action, rather than on fixed times.
 * shown picks a dialog by a view it contains, newest first, because several SDK dialogs can be
 * open at once.
 */
package dialog;

import static example.GameTestSupport.awaitRequests;
import static example.GameTestSupport.count;
import static example.GameTestSupport.idleFor;
import static example.GameTestSupport.startGame;
import static example.GameTestSupport.toast;
import static example.GameTestSupport.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.bean.RegisterResult;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener.LoginType;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener.Status;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import example.ExampleGameActivity;
import example.ExampleGameApplication;
import example.GameTestSupport;
import storage2.MemberCache;
import storage2.UserPrefs;

/** Account login, guest login, saved accounts, register, bind. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndRegisterTest {

    /**
     * Seven characters; the validation cases below show that five-character passwords are
     * rejected.
     */
    private static final String PWD = "secret1";
    /**
     * Appended by uniqueName so that two names built within one nanoTime tick still differ;
     * static, so it keeps rising across tests.
     */
    private static int seq;

    // A registered account logs in again after logout.
    @Test
    public void accountLoginReportsSidAndSavesMember() {
        ExampleGameActivity game = startGame();
        String name = uniqueName();
        // Registration leaves a uid and SID in UserPrefs; they are captured before logout for
        // comparison.
        register(game, name, PWD);
        String uid = UserPrefs.getUserId();
        String registerSid = UserPrefs.getUserSid();
        YRGameSDKManager.getInstance().logout();

        Dialog login = openLogin();
        // The new login must bring a fresh SID, written to UserPrefs, while the uid stays the one
        // from registration.
        submitLogin(game, login, name, PWD);
        LoginResult result = last(game.logins);
        assertEquals(Status.LOGIN_TYPE_SUCCEED, result.getLoginStatus());
        assertEquals(LoginType.ACCOUNTS, result.getLoginType());
        assertFalse(result.getUserSID().isEmpty());
        assertNotEquals(registerSid, result.getUserSID());
        assertEquals(result.getUserSID(), UserPrefs.getUserSid());
        assertEquals(name, UserPrefs.getUserName());
        assertEquals(uid, UserPrefs.getUserId());
        // The cache keeps the typed password as it is, the account type and the last-login mark.
        Member member = MemberCache.getInstance().findMember(name);
        assertEquals(PWD, member.getUserPassword());
        assertEquals(MemberCache.TYPE_ACCOUNT, member.getUserType());
        assertTrue(member.isLastLogin());
        assertFalse(login.isShowing());
    }

    // 91004 opens the password-error dialog, whose confirm opens find-password.
    @Test
    public void wrongPasswordLeadsToFindPassword() {
        ExampleGameActivity game = startGame();
        String name = uniqueName();
        register(game, name, PWD);
        Dialog login = openLogin();
        // The server's rejection reaches the callback as LOGIN_TYPE_FAIRLY with the error text
        // PasswordError.
        submitLogin(game, login, name, "wrong99");
        LoginResult result = last(game.logins);
        assertEquals(Status.LOGIN_TYPE_FAIRLY, result.getLoginStatus());
        assertEquals("PasswordError", result.getErrorInfo());
        // The error dialog is found by its confirm button.
        Dialog error = shown(R.id.setting_BtnConfirm);

        tap(error, R.id.setting_BtnConfirm);
        // Confirm opens find password, and by then the login dialog is no longer showing.
        Dialog find = shown(R.id.yr_sdk_tv_title);
        assertEquals(game.getString(R.string.yr_sdk_findpassword), text(find, R.id.yr_sdk_tv_title));
        assertFalse(login.isShowing());
    }

    // Bad input in the login and register forms toasts and sends nothing.
    @Test
    public void formValidationToastsAndSendsNothing() {
        ExampleGameActivity game = startGame();
        Dialog login = openLogin();
        int logins = count("/a/login");
        // Each row holds name, password and the expected toast id: empty name, three-letter name,
        // name with a hyphen, empty password, five-character password; each is rejected locally.
        Object[][] loginCases = {{"", PWD, R.string.yr_sdk_login_input_user_blank},
                {"abc", PWD, R.string.yr_sdk_login_hint}, {"abc-def", PWD, R.string.yr_sdk_accferror},
                {"abcdef", "", R.string.yr_sdk_login_input_pwd_blank},
                {"abcdef", "12345", R.string.yr_sdk_login_pwd_hint}};
        for (Object[] c : loginCases) {
            fillLogin(login, (String) c[0], (String) c[1]);
            tap(login, R.id.yr_sdk_re_system_login);
            assertEquals(game.getString((Integer) c[2]), toast());
        }
        // one valid try is the only request sent
        submitLogin(game, login, uniqueName(), PWD);
        assertEquals(logins + 1, count("/a/login"));

        // The same login dialog opens the register form; the /a/regf baseline is read after the
        // form is up.
        Dialog form = openRegisterForm(login);
        int regf = count("/a/regf");
        // Name, password, e-mail and toast id; register uses its own hint strings for a short name
        // and password, rejects a space like the hyphen above, and checks a non-empty e-mail.
        Object[][] registerCases = {{"", PWD, "", R.string.yr_sdk_login_input_user_blank},
                {"abc", PWD, "", R.string.yr_sdk_tips_account_hint}, {"abc def", PWD, "", R.string.yr_sdk_accferror},
                {"abcdef", "", "", R.string.yr_sdk_login_input_pwd_blank},
                {"abcdef", "12345", "", R.string.yr_sdk_tips_pwd_hint},
                {"abcdef", PWD, "not-a-mail", R.string.yr_sdk_please_input_valid_email}};
        for (Object[] c : registerCases) {
            fillForm(form, (String) c[0], (String) c[1], (String) c[2]);
            tap(form, R.id.yr_sdk_re_system_login);
            assertEquals(game.getString((Integer) c[3]), toast());
        }
        // unchecked agreement: button disabled, and a click only toasts
        fillForm(form, uniqueName(), PWD, "");
        tap(form, R.id.yr_sdk_cb_user_prot);
        assertFalse(form.findViewById(R.id.yr_sdk_re_system_login).isEnabled());
        tap(form, R.id.yr_sdk_re_system_login);
        assertEquals(game.getString(R.string.yr_sdk_register_user_agreement), toast());
        tap(form, R.id.yr_sdk_cb_user_prot);
        submitForm(form, "/a/regf");
        assertEquals(regf + 1, count("/a/regf"));
    }

    // Guest login: what ExampleGameTest does not check.
    @Test
    public void guestLoginSendsDeviceIdAndSavesGuestMember() {
        ExampleGameActivity game = startGame();
        LoginResult result = guestLogin(game);
        // userType 1 and the device id from UniqueIdentifierUtil are read from the latest /a/guest
        // body.
        assertEquals("1", server().lastRequest("/a/guest").getString("userType"));
        assertEquals(UniqueIdentifierUtil.getId(), server().lastRequest("/a/guest").getString("nuid"));
        // The account name from the callback is the key the guest was cached under.
        Member member = MemberCache.getInstance().findMember(result.getAccounts());
        assertEquals(MemberCache.TYPE_GUEST, member.getUserType());
    }

    // The arrow lists saved accounts; pick fills the form, delete forgets one.
    @Test
    public void savedAccountsPickAndDelete() {
        ExampleGameActivity game = startGame();
        String first = uniqueName();
        String second = uniqueName();
        register(game, first, "first11");
        register(game, second, "second2");
        Dialog login = openLogin();

        // The arrow opens a PopupWindow rather than a dialog, so it is taken from the application
        // shadow as the latest popup.
        ListView list = openAccountList(login);
        // Two registered accounts give two rows; picking row 0, the first account, fills its name
        // and its own password.
        assertEquals(2, list.getAdapter().getCount());
        list.getChildAt(0).findViewById(R.id.yr_sdk_option_item_tv_name).performClick();
        assertEquals(first, text(login, R.id.yr_sdk_login_item_login_ed_use));
        assertEquals("first11", text(login, R.id.yr_sdk_login_item_login_ed_pwd));

        // The list is reopened after the pick; getItem returns the account name.
        list = openAccountList(login);
        assertEquals(second, list.getAdapter().getItem(1));
        // Deleting row 1 removes it from the adapter at once and from MemberCache, leaving only
        // first.
        list.getChildAt(1).findViewById(R.id.yr_sdk_option_item_iv_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(first, list.getAdapter().getItem(0));
        assertNull(MemberCache.getInstance().findMember(second));
        assertNotNull(MemberCache.getInstance().findMember(first));
    }

    // Register link, handed-out uid, success, existing name, agreement page.
    @Test
    public void registerFromLoginLink() {
        ExampleGameActivity game = startGame();
        Dialog login = openLogin();
        Dialog form = openRegisterForm(login);
        // Opening the register form closes the login dialog.
        assertFalse(login.isShowing());
        // /a/regp has already stored a uid in UserPrefs before the form is filled; registration
        // must send and keep that same uid.
        String handedOut = UserPrefs.getUserId();
        String name = uniqueName();
        fillForm(form, name, PWD, "p@example.com");
        submitForm(form, "/a/regf");
        awaitSize(game.registers, 1);
        assertEquals(Status.REGISTER_TYPE_SUCCEED, game.registers.get(0).getRegisterStatus());
        assertEquals(handedOut, UserPrefs.getUserId()); // the uid that /a/regp handed out
        assertEquals(handedOut, server().lastRequest("/a/regf").getString("uid"));
        assertEquals(game.getString(R.string.yr_sdk_registersuccess), toast());
        assertFalse(form.isShowing());

        // Registering the same name again reports REGISTER_TYPE_FAIRLY with the account-exists
        // toast, and the form stays open for a correction.
        form = openRegisterForm(openLogin());
        fillForm(form, name, PWD, "");
        submitForm(form, "/a/regf");
        awaitSize(game.registers, 2);
        assertEquals(Status.REGISTER_TYPE_FAIRLY, game.registers.get(1).getRegisterStatus());
        assertEquals(game.getString(R.string.yr_sdk_accountexist), toast());
        assertTrue(form.isShowing());

        // The agreement row opens a dialog whose WebView loads the server address followed by
        // /contract.
        tap(form, R.id.ll_user_prot);
        WebView web = (WebView) shown(R.id.sdk_float_webview).findViewById(R.id.sdk_float_webview);
        assertEquals(ExampleGameApplication.address() + "/contract", shadowOf(web).getLastLoadedUrl());
    }

    // The welcome-back dialog of a guest binds it to an account.
    @Test
    public void guestBindsAccountFromAutoLoginDialog() {
        ExampleGameActivity game = startGame();
        guestLogin(game);
        // The uid from the guest login, which the bind request must reuse.
        String guestUid = UserPrefs.getUserId();
        // Baseline proving that the welcome countdown does not log the guest in while the bind
        // runs.
        int guests = count("/a/guest");
        assertTrue(YRGameSDKManager.getInstance().isCanAutoLoginView());
        // For a guest the welcome dialog shows the tourist binding row.
        Dialog auto = shown(R.id.yr_sdk_re_tourist_account_binding);
        assertEquals(View.VISIBLE, auto.findViewById(R.id.yr_sdk_re_tourist_account_binding).getVisibility());

        tap(auto, R.id.yr_sdk_re_tourist_account_binding);
        Dialog form = shownForm();
        String name = uniqueName();
        fillForm(form, name, PWD, "");
        // The bind is sent to /a/guestbd rather than /a/regf, yet it is reported through the
        // register callback.
        submitForm(form, "/a/guestbd");
        awaitSize(game.registers, 1);
        assertEquals(guestUid, server().lastRequest("/a/guestbd").getString("uid"));
        assertEquals(Status.REGISTER_TYPE_SUCCEED, game.registers.get(0).getRegisterStatus());
        assertEquals(game.getString(R.string.yr_sdk_accountbindsuccess), toast());
        // After the bind, the new name is cached as TYPE_ACCOUNT.
        assertEquals(MemberCache.TYPE_ACCOUNT, MemberCache.getInstance().findMember(name).getUserType());
        assertEquals(guests, count("/a/guest")); // the countdown did not log in
        assertFalse(auto.isShowing());
    }

    // A Facebook member's bind (TYPE_BIND_UPGRADE) also keeps the Facebook uid/sid.
    @Test
    public void facebookMemberBindUpgradeStoresFacebookUidAndSid() {
        ExampleGameActivity game = startGame();
        // The Facebook button starts an activity for result; the test answers it with a token,
        // user id and name as LoginManager extras.
        tap(openLogin(), R.id.yr_sdk_ll_fb_login);
        String fbId = uniqueName();
        Intent data = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-" + fbId)
                .putExtra(LoginManager.EXTRA_USER_ID, fbId).putExtra(LoginManager.EXTRA_USER_NAME, "Player");
        // getNextStartedActivityForResult gives back the intent the SDK launched, so the result is
        // routed to the SDK's handler.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        awaitSize(game.logins, 1);
        // After the Facebook login the uid sits in UserPrefs and the SID in its Facebook slot.
        String uid = UserPrefs.getUserId();
        String loginSid = UserPrefs.getFbUserSid();

        assertTrue(YRGameSDKManager.getInstance().isCanAutoLoginView());
        // For a Facebook member the welcome dialog shows the Facebook binding row.
        Dialog auto = shown(R.id.yr_sdk_re_fb_account_binding);
        assertEquals(View.VISIBLE, auto.findViewById(R.id.yr_sdk_re_fb_account_binding).getVisibility());
        tap(auto, R.id.yr_sdk_re_fb_account_binding);
        Dialog form = shownForm();
        fillForm(form, uniqueName(), PWD, "");
        // The same /a/guestbd path as the guest bind, carrying the same uid.
        submitForm(form, "/a/guestbd");
        awaitSize(game.registers, 1);
        RegisterResult result = game.registers.get(0);
        assertEquals(Status.REGISTER_TYPE_SUCCEED, result.getRegisterStatus());
        assertEquals(uid, server().lastRequest("/a/guestbd").getString("uid"));
        // The uid lands in the Facebook uid slot, and the bind result's new SID replaces the
        // Facebook SID saved at login.
        assertEquals(uid, UserPrefs.getFbUserId());
        assertNotEquals(loginSid, result.getUserSID());
        assertEquals(result.getUserSID(), UserPrefs.getFbUserSid());
    }

    // ---- steps ----

    private static String uniqueName() {
        // u, then nanoTime in base 36, then seq; for example nanoTime 36 with seq 0 gives u100.
        return "u" + Long.toString(System.nanoTime(), 36) + (seq++);
    }

    private static Dialog openLogin() {
        YRGameSDKManager.getInstance().openLoginView();
        idleFor(300); // lays the dialog out
        // The login dialog is recognised by its user-name field.
        return shown(R.id.yr_sdk_login_item_login_ed_use);
    }

    /** Taps the login dialog's register link and waits for the handed-out uid. */
    private static Dialog openRegisterForm(Dialog login) {
        // Read before the tap, so the wait below ends only on the /a/regp request this tap causes.
        int regp = count("/a/regp");
        tap(login, R.id.yr_sdk_tv_use_register);
        awaitRequests("/a/regp", regp + 1);
        return shownForm();
    }

    private static Dialog shownForm() {
        // The register form and the bind form are both found by their row list.
        Dialog form = shown(R.id.yr_sdk_lv_border);
        idleFor(300); // the form grabs its rows after 200 ms
        return form;
    }

    /**
     * Registers through the UI, then requires the newest register callback to report success, so a
     * failed setup stops the calling test here.
     */
    private static void register(ExampleGameActivity game, String name, String pwd) {
        int before = game.registers.size();
        Dialog form = openRegisterForm(openLogin());
        fillForm(form, name, pwd, "");
        submitForm(form, "/a/regf");
        awaitSize(game.registers, before + 1);
        assertEquals(Status.REGISTER_TYPE_SUCCEED, last(game.registers).getRegisterStatus());
    }

    /**
     * Taps the tourist button on a fresh login dialog and returns the newest login callback.
     */
    private static LoginResult guestLogin(ExampleGameActivity game) {
        int before = game.logins.size();
        tap(openLogin(), R.id.yr_sdk_tv_tourist_login);
        awaitSize(game.logins, before + 1);
        return last(game.logins);
    }

    private static void fillLogin(Dialog login, String name, String pwd) {
        type(login.findViewById(R.id.yr_sdk_login_item_login_ed_use), name);
        type(login.findViewById(R.id.yr_sdk_login_item_login_ed_pwd), pwd);
    }

    /**
     * Waits for the callback, not just the request, so callers can read last(game.logins) right
     * away.
     */
    private static void submitLogin(ExampleGameActivity game, Dialog login, String name, String pwd) {
        int before = game.logins.size();
        fillLogin(login, name, pwd);
        tap(login, R.id.yr_sdk_re_system_login);
        awaitSize(game.logins, before + 1);
    }

    /**
     * Values go to rows by position (name, password, e-mail); passing fewer values leaves the
     * later rows as they were.
     */
    private static void fillForm(Dialog form, String... values) {
        ListView rows = (ListView) form.findViewById(R.id.yr_sdk_lv_border);
        for (int i = 0; i < values.length; i++) {
            type(rows.getChildAt(i).findViewById(R.id.yr_sdk_login_item_login_edtext), values[i]);
        }
    }

    /**
     * Waits only for the request to be sent; callers await the callbacks separately.
     */
    private static void submitForm(Dialog form, String path) {
        int before = count(path);
        tap(form, R.id.yr_sdk_re_system_login);
        awaitRequests(path, before + 1);
    }

    /**
     * Idles 100 ms after the tap before reading the latest popup, and asserts that it shows, so a
     * missing popup fails here and not on a null list.
     */
    private static ListView openAccountList(Dialog login) {
        tap(login, R.id.yr_sdk_login_item_iv_more_use);
        idleFor(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView().findViewById(R.id.yr_sdk_pwd_listview);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs the work the click posted, so a dialog it shows can be found by shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest showing dialog that holds the view. */
    private static Dialog shown(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the end of the list, so the newest matching dialog wins; dialogs that have
        // since closed are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        // An AssertionError makes a missing dialog fail like any other check, with the view id in
        // the message.
        throw new AssertionError("no dialog shows view " + id);
    }

    private static standin.GameServer server() {
        return ExampleGameApplication.server();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; every caller uses it only after waiting for at least one entry.
        return list.get(list.size() - 1);
    }

    private static void awaitSize(List<?> list, int size) {
        // Waits for at least size, not exactly size, so unlike awaitLogin it does not fail on
        // extra entries.
        GameTestSupport.await(() -> list.size() >= size);
    }
}
