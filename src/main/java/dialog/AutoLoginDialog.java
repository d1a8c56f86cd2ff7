/*
 * Shows a welcome dialog for a remembered member and, after a three-second countdown or a tap on
 * the login button, signs that member back in by the path matching their stored user type. Account
 * and guest members go through a signed asynchronous POST whose reply returns to onHttpResult,
 * which records the session in UserPrefs and MemberCache and reports a LoginResult to the SDK
 * behavior listener; third-party members go to FacebookLoginHelper instead. The dialog and timer
 * are static, so each constructor and dismissDialog tear down the previous ones.
 */
package dialog;

import app.http.ApiUrls;
import app.http.RequestManager;
import app.http.ResultChecker;
import app.error.HttpResultListener;
import app.model.RequestParams;
import storage2.MemberCache;
import storage2.UserPrefs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.DialogUtil;
import com.yr.gamesdk.utils.FacebookLoginHelper;
import com.yr.gamesdk.utils.ParamSigner;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import org.json.JSONObject;

public class AutoLoginDialog implements HttpResultListener{

    private static final String TAG = AutoLoginDialog.class.getSimpleName();
    /**
     * Request keys passed to RequestManager.setKeys and read back from reqKeys[0] in onHttpResult
     * to tell a guest reply from an account reply.
     */
    private static final String REQ_LOGIN = "req_login";
    private static final String REQ_GUEST = "req_guest";

    private Activity activity;
    /**
     * Static, so it outlives the instance: the constructor and the static dismissDialog reach
     * whichever dialog is current, and the dismiss listener compares against it.
     */
    private static Dialog dialog;
    private View rootView;

    private TextView autoLoginButton;
    private TextView switchAccountView;


    /**
     * Shared countdown for the current dialog; the constructor, the dismiss listener and
     * dismissDialog cancel it and reset it to null.
     */
    private static CountDownTimer countDownTimer;
    private Member member;

    public AutoLoginDialog(Activity activity,Member member) {
        this.activity = activity;
        this.member = member;
        // Closes a dialog left by an earlier instance and stops its countdown before building a
        // new one, so an older timer cannot start a second login.
        if(dialog!=null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        createDialog();
    }

    private void createDialog() {
        // initViews runs before the dialog is built and also starts the countdown, so the timer is
        // already running when the dialog is created from rootView.
        rootView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_activity_dialog_login, null);
        initViews();
        dialog = DialogUtil.createDialogWithFixedHeight(activity, rootView);
        // Not cancelable, so a back press or outside touch cannot close it; it closes through
        // dismissDialog from the buttons, login paths and reply handling.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The parameter shadows the field, so this compares the dismissed dialog with the
                // current static one; a dismiss arriving from an older dialog therefore leaves the
                // newer dialog's timer running.
                if (countDownTimer != null && dialog == AutoLoginDialog.dialog) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });
    }

    private void initViews() {
        TextView title = (TextView) rootView.findViewById(R.id.yr_sdk_tv_title);
        title.setText(R.string.yr_sdk_welcome_titile);

        rootView.findViewById(R.id.yr_sdk_ll_fb_login).setVisibility(View.GONE);
        rootView.findViewById(R.id.yr_sdk_bottom_info).setVisibility(View.GONE);
        rootView.findViewById(R.id.yr_sdk_ll_binding).setVisibility(View.VISIBLE);

        /***************自动登录账号名**********************/
        rootView.findViewById(R.id.yr_sdk_re_switch_account).setVisibility(View.VISIBLE);

        switchAccountView = (TextView) rootView.findViewById(R.id.yr_sdk_login_tv_switch_account);
        switchAccountView.setText(member.getUserName());

        // Shown or hidden together with the two binding buttons below.
        View copView = rootView.findViewById(R.id.view_cop);
        /***************自动登录账号名**********************/
        autoLoginButton = (TextView) rootView.findViewById(R.id.yr_sdk_tv_system_login);
        // Ticks every 500 ms over 3000 ms and shows whole seconds rounded up: about 2999 ms left
        // gives 2 + 1 = 3, 1500 ms gives 1 + 1 = 2 and 500 ms gives 0 + 1 = 1, so the label counts
        // 3, 2, 1 before onFinish logs in.
        countDownTimer = new CountDownTimer(3000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                autoLoginButton.setText(activity.getString(R.string.yr_sdk_auto_login, (millisUntilFinished / 1000 + 1)));
            }

            @Override
            public void onFinish() {
                // Chooses the login path by stored user type; a type matching none of the three
                // starts no login and leaves the dialog open.
                if(member.getUserType() == MemberCache.TYPE_ACCOUNT){  /**账号登录**/
                    accountLogin();
                }else if(member.getUserType() == MemberCache.TYPE_GUEST){  /**游客登录**/
                    guestLogin();
                } else if(member.getUserType() == MemberCache.TYPE_THIRD_PARTY){  /**FB登录**/
                    // Third-party login is handed to FacebookLoginHelper, so the dialog closes at
                    // once instead of waiting for onHttpResult.
                    FacebookLoginHelper facebookLoginHelper = FacebookLoginHelper.getInstance();
                    facebookLoginHelper.startFacebookLogin(activity);
                    facebookLoginHelper.login();

                    dismissDialog();
                }
            }
        }.start();
        rootView.findViewById(R.id.yr_sdk_re_system_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    // 停止倒计时，避免倒计时结束时再次登录
                    countDownTimer.cancel();
                    // Calling onFinish directly starts the login right away with the same type
                    // dispatch the timer would use.
                    countDownTimer.onFinish();
                }
            }
        });

        rootView.findViewById(R.id.yr_sdk_login_tv_switch_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the manual login dialog, then closes this one; dismissDialog also stops
                // the countdown so no auto-login starts behind it.
                new LoginDialog(activity);
                dismissDialog();
            }
        });

        final View bindFacebookBtn = rootView.findViewById(R.id.yr_sdk_re_fb_account_binding);
        bindFacebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both binding buttons hand the current member to RegisterDialog, differing only
                // in the type constant, and close this dialog with its countdown so the login does
                // not fire behind the new dialog.
                new RegisterDialog(activity,RegisterDialog.TYPE_BIND_UPGRADE, member);
                dismissDialog();
            }
        });

        final View bindGuestBtn = rootView.findViewById(R.id.yr_sdk_re_tourist_account_binding);
        bindGuestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RegisterDialog(activity,RegisterDialog.TYPE_BIND, member);
                dismissDialog();
            }
        });

        // Account members and members already bound get no binding option, with INVISIBLE keeping
        // the layout space; otherwise only the button for the member's type shows and GONE
        // collapses the rest, e.g. a guest sees only the guest-binding button.
        if(member.getUserType() == MemberCache.TYPE_ACCOUNT || member.isOtherUserBinding()){
            bindFacebookBtn.setVisibility(View.INVISIBLE);
            bindGuestBtn.setVisibility(View.INVISIBLE);
            copView.setVisibility(View.INVISIBLE);
        }
        else {
            if(member.getUserType() == MemberCache.TYPE_GUEST){
                bindFacebookBtn.setVisibility(View.GONE);
                bindGuestBtn.setVisibility(View.VISIBLE);
                copView.setVisibility(View.GONE);

            }else if(member.getUserType() == MemberCache.TYPE_THIRD_PARTY){
                bindFacebookBtn.setVisibility(View.VISIBLE);
                bindGuestBtn.setVisibility(View.GONE);
                copView.setVisibility(View.GONE);

            }
        }


        View titleLeft = rootView.findViewById(R.id.yr_sdk_iv_title_left);
        titleLeft.setVisibility(View.GONE);
        titleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }


    /**
     * Builds the guest request from app config and the identifier from UniqueIdentifierUtil, then
     * posts it with REQ_GUEST so the reply reaches the guest branch of onHttpResult.
     */
    private void guestLogin(){
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type", 1);
        params.put("nuid", UniqueIdentifierUtil.getId());
        params.put("nsid", "");

        params.put("userType","1");
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());
        params.put("ext","");

        // Signing happens after every parameter is put, so any new field must be added above this
        // call.
        RequestParams requestParams = ParamSigner.sign(params);
        RequestManager.create().setKeys(REQ_GUEST).createDialog(activity, false).setRequestParams(requestParams).postAsync(ApiUrls.GUEST_URL, this);
    }

    /**
     * Replays the stored user name and password from Member; the reply comes back under REQ_LOGIN.
     */
    private void accountLogin(){
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type", 1);
        params.put("account", member.getUserName());
        params.put("password", member.getUserPassword());
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());
        params.put("ext", "");

        RequestParams requestParams = ParamSigner.sign(params);
        RequestManager.create().setKeys(REQ_LOGIN).createDialog(activity, false).setRequestParams(requestParams).postAsync(ApiUrls.LOGIN_URL, this);
    }

    /**
     * Static so other dialogs can close the current auto-login dialog; the timer is cancelled here
     * even when the dialog is not showing, where dismiss and its listener would not run.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onHttpResult(String data, int errorNo, String[] reqKeys, String errorMsg) {
        SDKLoggerUtil.getLogger().e("errorNo:" + errorNo);
        GameSDKUserBehaviorListener sdkUserBehaviorListener = YRGameSDKManager.getInstance().getSdkUserBehaviorListener();
        final LoginResult loginResult = new LoginResult();
        try
        {
            // Set only on a successful reply; together with a registered listener it decides
            // whether the dialog closes.
            boolean dismiss = false;

            // Branches on the key given when posting; a key matching neither branch leaves
            // loginResult unfilled but still passes it to the listener below.
            if(REQ_GUEST.equals(reqKeys[0])){
                if (ResultChecker.checkResponse(data, errorNo, errorMsg)) {
                    // getString throws when a field is missing, which jumps to the catch block and
                    // reports a failed login; preferences written before the missing field stay
                    // saved.
                    JSONObject jsonObject = new JSONObject(data);
                    loginResult.setImpResultStatus(jsonObject.getString("status"));
                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.GUEST);
                    String account = jsonObject.getString("account");
                    String bindFlag = jsonObject.getString("flag");
                    // The account is remembered only when both account and flag are non-empty;
                    // flag "1" marks a bound guest, which is saved with an empty password under
                    // TYPE_GUEST.
                    if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(bindFlag)){
                        loginResult.setAccounts(account);

                        UserPrefs.setUserName(account);
                        boolean bindUser = bindFlag.equals("1");
                        MemberCache.getInstance().saveMember(account, "", MemberCache.TYPE_GUEST,bindUser);
                        loginResult.setBindUser(bindUser);
                    }
                    String uid = jsonObject.getString("uid");
                    if(!TextUtils.isEmpty(uid)){
                        UserPrefs.setUserId(uid);
                    }
                    dismiss = true;
                    String sid = jsonObject.getString("sid");
                    if(!TextUtils.isEmpty(sid)){
                        UserPrefs.setUserSid(sid);
                        loginResult.setUserSID(sid);
                    }

                    // 清除FB登录信息
                    UserPrefs.setFbUserId("");
                    UserPrefs.setFbUserSid("");


                } else {
                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.GUEST);
                    loginResult.setBindUser(false);
                    if("GuestWithoutDID".equals(loginResult.getImpResultStatus()))
                    {
                        String permissionName = Manifest.permission.READ_PHONE_STATE;
                        ResultChecker.showToast(activity.getString(R.string.yr_sdk_permission_states_phone,permissionName));
                        loginResult.setErrorInfo(permissionName);
                    }
                    dismiss = false;
                }

            }else if(REQ_LOGIN.equals(reqKeys[0])){
                if (ResultChecker.checkResponse(data, errorNo, errorMsg)) {
                    JSONObject jsonObject = new JSONObject(data);

                    String sid = jsonObject.getString("sid");
                    loginResult.setImpResultStatus(jsonObject.getString("status"));
                    if(!TextUtils.isEmpty(sid)){
                        UserPrefs.setUserSid(sid);
                        loginResult.setUserSID(sid);
                    }
                    SDKLoggerUtil.getLogger().e(TAG, "login info Verification  ok!");
                    // After the server accepts the stored credentials, the member is added again
                    // with the same password and becomes the current user name.
                    MemberCache.getInstance().addMember(member.getUserName(), member.getUserPassword());
                    UserPrefs.setUserName(member.getUserName());

                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.ACCOUNTS);
                    loginResult.setAccounts(member.getUserName());
                    loginResult.setBindUser(true);
                    dismiss = true;

                    String uid = jsonObject.getString("uid");
                    if(!TextUtils.isEmpty(uid)){
                        UserPrefs.setUserId(uid);

                        // 如果FB的user不一致，清除FB的id和sid。
                        String currentUid = UserPrefs.getFbUserId();
                        // Nothing changes when no third-party uid is stored; a matching uid keeps
                        // the third-party entry and refreshes its sid with this login's sid.
                        if(!Utility.isNullOrEmpty(currentUid)) {
                            if (!currentUid.equals(uid)) {
                                UserPrefs.setFbUserId("");
                                UserPrefs.setFbUserSid("");
                            }
                            else{
                                if(!Utility.isNullOrEmpty(sid))
                                    UserPrefs.setFbUserSid(sid);
                            }
                        }
                    }
                } else {
                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.ACCOUNTS);
                    loginResult.setBindUser(false);
                    dismiss = false;
                }
            }

            // The toast, the analytics login event and closing the dialog all need a registered
            // behavior listener; without one a successful login leaves the dialog open.
            if(sdkUserBehaviorListener != null){
                if(loginResult.getLoginStatus() == GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED)
                {
                    ResultChecker.showToast(activity.getString(R.string.yr_sdk_loginsuccess));

                    AppsFlyerLib.getInstance().trackEvent(activity, "af_login", null);

                }
                sdkUserBehaviorListener.onLogin(loginResult);
                if(dismiss)
                    dismissDialog();
            }

        }
        catch (Exception e){
            loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
            // The login type comes from the request key, so an exception in either branch is
            // reported with the matching type.
            loginResult.setLoginType(REQ_GUEST.equals(reqKeys[0]) ? GameSDKUserBehaviorListener.LoginType.GUEST : GameSDKUserBehaviorListener.LoginType.ACCOUNTS);
            loginResult.setErrorInfo(e.getMessage());
            if(sdkUserBehaviorListener != null){
                sdkUserBehaviorListener.onLogin(loginResult);
            }
        }
        // Runs after success, failure or exception alike: errorNo 502 closes this dialog with its
        // countdown and opens the manual LoginDialog.
        if (errorNo == 502) {
            dismissDialog();
            new LoginDialog(activity);
        }
    }
}
