/*
 * Shows the SDK's login dialog and handles its results: account and password login, guest login,
 * Facebook login, and links to the register and change-password screens. The constructor closes
 * any login dialog that is still open, then inflates the layout, wires every control and pre-fills
 * the last saved account from MemberCache. The login and guest buttons send signed POST requests
 * tagged REQ_LOGIN or REQ_GUEST, with this object as the listener. onHttpResult picks its branch
 * by that tag, writes session data to UserPrefs and MemberCache, reports a LoginResult to the
 * SDK's user-behavior listener and may close the dialog. Saved accounts appear in a drop-down
 * PopupWindow built from accountNames, whose row clicks and deletes update both the cache and the
 * input fields.
 */
package dialog;

import app.error.HttpResultListener;
import app.http.ApiUrls;
import app.http.RequestManager;
import app.http.ResultChecker;
import app.model.RequestParams;
import storage2.MemberCache;
import storage2.UserPrefs;
import ui.adapter.OptionAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.yr.gamesdk.widget.DeleteEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own HttpResultListener, so both login requests call back into onHttpResult on this
 * same instance and can read the current input fields there.
 */
public class LoginDialog implements HttpResultListener {

    /**
     * Log tag for the SDK logger calls in onHttpResult.
     */
    private static final String TAG = LoginDialog.class.getSimpleName();
    /**
     * Request tags passed to RequestManager.setKeys; onHttpResult compares tags[0] with them to
     * tell which request answered.
     */
    private static final String REQ_LOGIN = "req_login";
    private static final String REQ_GUEST = "req_guest";

    private Activity activity;
    /**
     * Static, so at most one login dialog is tracked at a time: each new instance dismisses the
     * previous one, and the static dismissDialog can close it from anywhere.
     */
    private static Dialog dialog;
    private View rootView;
    private DeleteEditText accountEdit;
    private DeleteEditText passwordEdit;
    private ImageView moreImage; // 展开assistantSpinner
    private PopupWindow accountPopup; // assistantSpinner弹窗
    private OptionAdapter accountAdapter; //账户列表Adapter
    /**
     * Holds the user names shown in the drop-down, in the same order as the popup rows, so a row
     * position is also an index into this list.
     */
    private List<String> accountNames = new ArrayList<>(); //账户集合
    /**
     * Set by loadAccounts from the size of the cached list; the arrow click opens the popup only
     * while it is above zero.
     */
    public int accountCount = 0; //账户数量

    private View popupView; // assistantSpinner弹窗的视图
    private View accountLayout; // assistantSpinner弹窗显示需要绑定的视图
    /**
     * True while the drop-down arrow points down; the arrow click, a row click, a delete and the
     * popup's dismiss listener all keep it in step with the icon.
     */
    private boolean dropDownCollapsed = true; //是否收起Spinner
    /**
     * Reset to 0 whenever the account changes or a login succeeds, and printed to the log when a
     * login fails.
     */
    private int pwdMistakeCount = 0;//密码输错的次数

    /**
     * Lets the global-layout callback record the dialog height on the first layout pass only.
     */
    private boolean firstLayout = true;

    private View anchorView;

    public LoginDialog(Activity loginActivity) {
        // A dialog left over from an earlier instance is dismissed and dropped before the static
        // field is reused, so two login dialogs never stack.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        activity = loginActivity;
        initDialog();
    }

    private void initDialog() {
        // The views are inflated and filled before the Dialog is created, so autoFillAccount works
        // on views that are not yet in any window.
        rootView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_login_dialog, null);
        initViews();
        autoFillAccount();
        dialog = DialogUtil.createDialogWithFixedHeight(activity, rootView);
        dialog.setCanceledOnTouchOutside(true);
        // Global layout callbacks fire on every layout pass, and the firstLayout flag limits the
        // height save to the first one. That is the first pass with a measured height, which
        // UserPrefs keeps.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    UserPrefs.setDialogHeight(rootView.getHeight());
                    firstLayout = false;
                }
            }
        });
    }

    private void initViews() {
        ((TextView)rootView.findViewById(R.id.yr_sdk_tv_title)).setText(R.string.yr_sdk_login_tile);
        accountEdit = (DeleteEditText) rootView.findViewById(R.id.yr_sdk_login_item_login_ed_use);
        passwordEdit = (DeleteEditText) rootView.findViewById(R.id.yr_sdk_login_item_login_ed_pwd);

        // The 18-character cap matches the upper bound that validateAccount and validatePassword
        // check.
        InputFilter[] filters = {new InputFilter.LengthFilter(18)};
        accountEdit.setFilters(filters);
        passwordEdit.setFilters(filters);
        passwordEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
        accountEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        accountEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // 获取到assistantSpinner布局视图即账户名那个布局，作为assistantSpinner弹窗显示的依附
        accountLayout = rootView.findViewById(R.id.yr_sdk_re_account);

        moreImage = (ImageView) rootView.findViewById(R.id.yr_sdk_login_item_iv_more_use);
        moreImage.setImageResource(R.mipmap.yr_sdk_icon_down);
        // Stays hidden until autoFillAccount finds saved accounts, so a user with none cannot open
        // an empty list.
        moreImage.setVisibility(View.INVISIBLE); // 初始化隐藏后拉窗体图标
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding flips the arrow even when no accounts exist, but builds the popup only
                // when accountCount is above zero. Collapsing here changes only the icon and the
                // flag.
                if (dropDownCollapsed) {
                    moreImage.setImageResource(R.mipmap.yr_sdk_icon_up);
                    if (accountCount > 0) {
                        toggleAccountPopup(true); //显示已保存账号数据
                    }
                    dropDownCollapsed = false;
                } else {
                    moreImage.setImageResource(R.mipmap.yr_sdk_icon_down);
                    dropDownCollapsed = true;
                }
            }
        });
        // 账户名输入监听器
        accountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Emptying the account field also clears the password, so a saved password is
                // never left paired with a missing name.
                if (s.length() <= 0) {
                    passwordEdit.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 修改密码按钮
        rootView.findViewById(R.id.yr_sdk_login_item_iv_change_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed name, which may be empty, is handed to the change-password dialog,
                // and this dialog is closed after it.
                String username = accountEdit.getText().toString().trim();
                new ChangePasswordDialog(activity, username);
                dismissDialog();
            }
        });
        // 帐号登录
        rootView.findViewById(R.id.yr_sdk_re_system_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is sent only when both the account and password checks pass;
                // validatePassword runs the account check first.
                if (validatePassword()) {
                    requestLogin();
                }
            }
        });

        rootView.findViewById(R.id.yr_sdk_ll_fb_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Facebook flow is started and this dialog is closed at once, so onHttpResult
                // never sees a Facebook login result.
                FacebookLoginHelper facebookLoginHelper = FacebookLoginHelper.getInstance();
                facebookLoginHelper.startFacebookLogin(activity);
                facebookLoginHelper.login();
                dismissDialog();
            }
        });

        // 游客登录
        rootView.findViewById(R.id.yr_sdk_tv_tourist_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGuestLogin();
            }
        });
        //转去注册页面 会销毁当前登录页面  跳转至注册页面
        rootView.findViewById(R.id.yr_sdk_tv_use_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RegisterDialog(activity);
                dismissDialog();
            }
        });
        // The title's left icon is hidden because the login dialog has no screen to go back to.
        rootView.findViewById(R.id.yr_sdk_iv_title_left).setVisibility(View.GONE);
    }

    /**
     * A guest login sends no credentials, only the device id from UniqueIdentifierUtil and the
     * channel. The whole parameter set is signed by ParamSigner before posting, and the REQ_GUEST
     * tag routes the reply to the guest branch of onHttpResult.
     */
    private void requestGuestLogin() {
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type", 1);
        params.put("nuid", UniqueIdentifierUtil.getId());
        params.put("nsid", "");
        params.put("userType", "1");
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());// 渠道id
        params.put("ext", "");
        RequestParams request = ParamSigner.sign(params);
        RequestManager.create().setKeys(REQ_GUEST).createDialog(activity, false)
                .setRequestParams(request).postAsync(ApiUrls.GUEST_URL, this);
    }

    /**
     * Sends the trimmed account and password as typed. onHttpResult later reads the same fields
     * again, so they must not change while the request is in flight.
     */
    private void requestLogin() {
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type", 1);
        params.put("account", accountEdit.getText().toString().trim());
        params.put("password", passwordEdit.getText().toString().trim());
        params.put("channelId", GameSDKConfig.getInstance().getChannelId());// 渠道id
        params.put("ext", "");
        RequestParams request = ParamSigner.sign(params);
        RequestManager.create().setKeys(REQ_LOGIN).createDialog(activity, false)
                .setRequestParams(request).postAsync(ApiUrls.LOGIN_URL, this);
    }

    /**
     * 为账户输入框绑定清除按钮
     */
    public void bindClearIcon(final DeleteEditText editText) {
        // The clear icon shows only while the field has focus and holds text; losing focus always
        // hides it.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    editText.setmDrawableRight(editText.getText().length() > 0);
                } else {
                    editText.setmDrawableRight(false);
                }
            }
        });
    }

    /**
     * 弹出输入法
     */
    public void showKeyboard(EditText ev) {
        // A null field is ignored; otherwise the field gets focus and the soft keyboard is
        // requested for it.
        if (ev != null) {
            DialogUtil.focusEditText(ev);
            InputMethodManager inputManager = (InputMethodManager) ev.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(ev, 0);
        }
    }

    /**
     * 自动填充账户
     */
    private void autoFillAccount() {
        // loadAccounts has to run first because the branch below depends on the accountCount it
        // sets.
        loadAccounts();
        if (accountCount <= 0) { //无账号信息 获取焦点显示键盘 手动输入
            // Posted on rootView with a 200 ms delay instead of run at once, because this runs
            // inside initDialog before the Dialog has been created.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogUtil.focusEditText(accountEdit);
                }
            }, 200);
        } else { //有账号信息
            // With saved accounts the arrow is shown and the last account used is pre-filled. The
            // cursor then goes to the end of the password, so the user can submit or edit it.
            pwdMistakeCount = 0;
            moreImage.setVisibility(View.VISIBLE);
            // 找出最后登录的账户
            Member member = MemberCache.getInstance().getLastLoginMember();
            // Saved accounts can exist with no last-login member; the fields then stay empty and
            // no focus change is posted.
            if (member != null) {
                accountEdit.setText(member.getUserName());
                passwordEdit.setText(member.getUserPassword());
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.focusEditText(passwordEdit);
                        passwordEdit.setSelection(passwordEdit.length());
                    }
                }, 200);
            }
        }
    }

    /**
     * 加载本地验证通过的账户
     */
    public List<Member> loadAccounts() {
        // accountCount is reset to 0 before the lookup, so a null result from the cache reads as
        // no accounts. The names are rebuilt only when at least one member came back.
        List<Member> members = MemberCache.getInstance().loadValidAccounts();
        accountCount = 0;
        if (members != null) {
            accountCount = members.size();
            if (accountCount > 0) {
                accountNames.clear();
                for (int i = 0; i < accountCount; i++) {
                    Member member = members.get(i);
                    accountNames.add(member.getUserName());
                }
            }
        }
        return members;
    }

    /**
     * 设置依附视图
     */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * 显示/关闭 账户列表
     */
    public void toggleAccountPopup(boolean show) {
        if (show) {
            // Any open popup is dismissed and thrown away, and a new view and adapter are built on
            // every open, so the list always reflects the current accountNames.
            if (accountPopup != null) {
                if (accountPopup.isShowing()) {
                    accountPopup.dismiss();
                }
                accountPopup = null;
            }
            if (popupView != null) {
                popupView = null;
            }
            popupView = activity.getLayoutInflater().inflate(R.layout.yr_sdk_float_pwd_listview, null);
            ListView listView = (ListView) popupView.findViewById(R.id.yr_sdk_pwd_listview);
            accountAdapter = new OptionAdapter(activity, accountNames);
            accountAdapter.setListener(accountItemListener);
            listView.setAdapter(accountAdapter);
            popupView.setVisibility(View.VISIBLE);
            // The size comes from live view sizes. For a 600 px tall dialog and a 500 px wide
            // account row, the popup is 300 px tall and 495 px wide. If it is opened before
            // layout, both sizes are 0.
            int popupHeight = (int) (rootView.getHeight() * 0.5);
            // 初始化PopupWindow
            int width = (int) (accountLayout.getWidth() * 0.99);
            accountPopup = new PopupWindow(popupView, width, popupHeight, true);
            popupView.measure(0, 0);

            int[] location = new int[2];

            // A background drawable together with setOutsideTouchable lets a touch outside the
            // popup dismiss it. That dismissal goes through the listener below, which puts the
            // arrow back down.
            accountPopup.setBackgroundDrawable(new BitmapDrawable());
            accountPopup.setOutsideTouchable(true);
            accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    moreImage.setImageResource(R.mipmap.yr_sdk_icon_down);
                    dropDownCollapsed = true;
                }
            });
            accountPopup.setFocusable(true);
            accountLayout.getLocationOnScreen(location);

            // 在账号EditText向下显示
            accountPopup.showAsDropDown(accountLayout);
            accountPopup.update();
        } else { //隐藏 PopupWindow
            // Hiding is a no-op when no popup was ever built.
            if (accountPopup != null) {
                accountPopup.dismiss();
                accountPopup.setFocusable(false);
            }
        }
    }

    /**
     * 账户列表的点击事件
     */
    private OptionAdapter.OptionClickListener accountItemListener = new OptionAdapter.OptionClickListener() {

        @Override
        public void onItemClick(int position) {
            // 内容被点击
            Member member = MemberCache.getInstance().findMember(accountNames.get(position));
            if (member != null) {
                passwordEdit.setText(member.getUserPassword());
                pwdMistakeCount = 0;
                accountEdit.setText(member.getUserName());
                // 更新最近登录的账号
                MemberCache.getInstance().addMember(member.getUserName(), member.getUserPassword());
            }
            // The popup is closed and focus moves to the password, and this happens even when no
            // member was found.
            toggleAccountPopup(false);
            DialogUtil.focusEditText(passwordEdit);
            passwordEdit.setSelection(passwordEdit.length());
            // Hides the account field's clear icon after the programmatic setText.
            accountEdit.setmDrawableRight(false);
            moreImage.setImageResource(R.mipmap.yr_sdk_icon_down);
            dropDownCollapsed = true;
        }

        @Override
        public void onDeleteClick(int position) {
            // 内容被删除
            if (accountNames.size() > 0) {
                MemberCache.getInstance().removeMember(accountNames.get(position));// 删除储存数据
                accountNames.remove(position);// 删除截面数据
                if (accountAdapter != null) {
                    accountAdapter.notifyDataSetChanged();
                }
            }
            // After a delete both fields are cleared and focus returns to the account field. When
            // the last name is gone the arrow is hidden again.
            toggleAccountPopup(false);
            DialogUtil.focusEditText(accountEdit);
            pwdMistakeCount = 0;
            accountEdit.setText("");
            passwordEdit.setText("");
            moreImage.setImageResource(R.mipmap.yr_sdk_icon_down);
            dropDownCollapsed = true;
            if (accountNames.size() == 0) {
                moreImage.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Static, so other dialogs and code can close the current login dialog; it does nothing when
     * none is showing.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 验证密码
     */
    protected boolean validatePassword() {
        // validateAccount returns true when it rejects the account, after it has shown its own
        // toast, so the password is not checked in that case.
        if (validateAccount()) return false;
        // Length is checked on trimmed text: "abc" (3 characters) fails the 6 to 18 rule below,
        // while a blank entry gets its own message. An out-of-range password is also cleared.
        if (passwordEdit.getText().toString().trim().length() == 0) {
            String input = activity.getResources().getString(
                    R.string.yr_sdk_login_input_pwd_blank);
            Toast.makeText(activity, input, Toast.LENGTH_SHORT).show();
            return false;
        } else if (passwordEdit.getText().toString().trim().length() > 18 ||
                passwordEdit.getText().toString().trim().length() < 6) {
            String input = activity.getResources().getString(
                    R.string.yr_sdk_login_pwd_hint);
            Toast.makeText(activity, input, Toast.LENGTH_SHORT).show();
            passwordEdit.setText("");
            return false;
        }
        return true;
    }

    private boolean validateAccount() {

        // Returns true for a rejected account. The checks run in order: blank, then length outside
        // 6 to 18, then characters. Each shows a toast and stops at the first failure.
        if (accountEdit.getText().toString().trim().length() == 0) {
            String input = activity.getResources().getString(
                    R.string.yr_sdk_login_input_user_blank);
            Toast.makeText(activity, input, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (accountEdit.getText().toString().trim().length() > 18 ||
                accountEdit.getText().toString().trim().length() < 6) {
            String input = activity.getResources().getString(
                    R.string.yr_sdk_login_hint);
            Toast.makeText(activity, input, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Only ASCII letters, digits and underscore pass, so "player_01" is accepted and
        // "player-01" is rejected.
        if (!accountEdit.getText().toString().trim().matches("^[A-Z_a-z0-9]{1,}$")) {
            String input = activity.getResources().getString(
                    R.string.yr_sdk_accferror);
            Toast.makeText(activity, input, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onHttpResult(String response, int state, String[] tags, String errorMessage) {

        // Starts false and is set true only on a successful parse, so every failure path leaves
        // the dialog open.
        boolean closeDialog = false;
        GameSDKUserBehaviorListener sdkUserBehaviorListener = YRGameSDKManager.getInstance().getSdkUserBehaviorListener();
        LoginResult loginResult = new LoginResult();
        try {

            // Callers must pass at least one tag. tags[0] is read here and again in the catch
            // block.
            if (REQ_GUEST.equals(tags[0])) { // 游客登录


                // Every field read below uses getString, which throws when a key is missing. Any
                // missing field therefore jumps to the catch block and is reported as a failed
                // login.
                if (ResultChecker.checkResponse(response, state, errorMessage)) {

                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    loginResult.setImpResultStatus(status);
                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.GUEST);

                    String account = jsonObject.getString("account");
                    String flag = jsonObject.getString("flag");
                    // The guest account is cached with an empty password as a guest entry. A flag
                    // of "1" marks it as bound, and that same value is sent back in the result.
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(flag)) {
                        loginResult.setAccounts(account);
                        UserPrefs.setUserName(account);
                        // 保存登录成功的账号
                        boolean bindUser = flag.equals("1");
                        MemberCache.getInstance().saveMember(account, "", MemberCache.TYPE_GUEST, bindUser);
                        loginResult.setBindUser(bindUser);
                    }
                    String userId = jsonObject.getString("uid");
                    if (!TextUtils.isEmpty(userId)) {
                        UserPrefs.setUserId(userId);
                    }
                    closeDialog = true;
                    String sid = jsonObject.getString("sid");
                    if (!TextUtils.isEmpty(sid)) {
                        UserPrefs.setUserSid(sid);
                        loginResult.setUserSID(sid);
                    }
                    // A guest login always clears the stored Facebook session.
                    UserPrefs.setFbUserSid("");
                    UserPrefs.setFbUserId("");
                } else { // 请求失败
                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.GUEST);
                    loginResult.setBindUser(false);
                    closeDialog = false;
                }
            } else if (REQ_LOGIN.equals(tags[0])) { // 帐号登录


                if (ResultChecker.checkResponse(response, state, errorMessage)) {

                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    loginResult.setImpResultStatus(status);

                    String sid = jsonObject.getString("sid");
                    if (!TextUtils.isEmpty(sid)) {
                        UserPrefs.setUserSid(sid);
                        loginResult.setUserSID(sid);
                    }

                    SDKLoggerUtil.getLogger().e(TAG, "login info Verification  ok!");

                    // 保存登录成功的账号
                    MemberCache.getInstance().addMember(accountEdit.getText().toString().trim(),
                            passwordEdit.getText().toString().trim());

                    // 切换账号时也要更新数据集合
                    moreImage.setVisibility(View.VISIBLE);
                    loadAccounts();
                    if (accountAdapter != null) {
                        accountAdapter.notifyDataSetChanged();
                    }

                    DialogUtil.focusEditText(accountEdit);
                    UserPrefs.setUserName(accountEdit.getText().toString().trim());

                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.ACCOUNTS);
                    loginResult.setAccounts(accountEdit.getText().toString().trim());
                    loginResult.setBindUser(true);

                    // 调用关闭一般弹窗
                    closeDialog = true;

                    // When a Facebook user id is stored, it is compared with the account uid the
                    // server returned. A different id clears the Facebook session; the same id
                    // takes the new sid.
                    String uid = jsonObject.getString("uid");
                    if (!TextUtils.isEmpty(uid)) {
                        UserPrefs.setUserId(uid);
                        String fbUserId = UserPrefs.getFbUserId();
                        if((!Utility.isNullOrEmpty(fbUserId))){
                            if(!(fbUserId.equals(uid))){

                                UserPrefs.setFbUserId("");
                                UserPrefs.setFbUserSid("");
                            }else {

                                if(!Utility.isNullOrEmpty(sid)){
                                    UserPrefs.setFbUserSid(sid);
                                }
                            }
                        }
                    }

                    // The input fields are cleared only after every value above has been read from
                    // them.
                    pwdMistakeCount = 0;
                    accountEdit.setText("");
                    passwordEdit.setText("");
                } else {
                    loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
                    loginResult.setLoginType(GameSDKUserBehaviorListener.LoginType.ACCOUNTS);
                    loginResult.setBindUser(false);
                    SDKLoggerUtil.getLogger().e(TAG, "pwdMistakeCount:" + pwdMistakeCount);

                    // On failure the body, if any, is parsed for its status. The code treats
                    // "91004" as a wrong password: it labels the result "PasswordError" and opens
                    // the retry prompt.
                    if (!Utility.isNullOrEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        if (status.equals("91004")) {
                            loginResult.setErrorInfo("PasswordError");
                            SDKLoggerUtil.getLogger().e("pwdMistakeCount:" + pwdMistakeCount);
                            showPasswordErrorDialog();
                            closeDialog = false;
                        }
                    }
                }
            }
            // The success toast, the "af_login" AppsFlyer event, the callback and the closing of
            // the dialog all happen only when an SDK listener is registered. With none registered,
            // the dialog stays open even after a successful login.
            if (sdkUserBehaviorListener != null) {
                if (loginResult.getLoginStatus() == GameSDKUserBehaviorListener.Status.LOGIN_TYPE_SUCCEED) {
                    ResultChecker.showToast(activity.getString(R.string.yr_sdk_loginsuccess));
                    AppsFlyerLib.getInstance().trackEvent(activity, "af_login", null);
                }

                sdkUserBehaviorListener.onLogin(loginResult);

                if (closeDialog) {
                    dismissDialog();
                }
            }
        } catch (Exception e) {
            // Parse failures end here. The login type comes from the request tag, and the
            // exception message goes into the result so the listener can see why it failed.
            loginResult.setLoginStatus(GameSDKUserBehaviorListener.Status.LOGIN_TYPE_FAIRLY);
            loginResult.setLoginType(REQ_GUEST.equals(tags[0]) ? GameSDKUserBehaviorListener.LoginType.GUEST : GameSDKUserBehaviorListener.LoginType.ACCOUNTS);
            loginResult.setErrorInfo(e.getMessage());
            if (sdkUserBehaviorListener != null) {
                sdkUserBehaviorListener.onLogin(loginResult);
            }
        }
    }

    private void showPasswordErrorDialog() {
        // The local dialog hides the static field of the same name, so only this prompt is closed
        // by its own buttons.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_dialog_setting, null);
        final Dialog dialog = DialogUtil.createCancelableDialog(activity, dialogView);
        TextView titleTv = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        titleTv.setText(R.string.yr_sdk_tips);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.setting_TvTitle);
        tvTitle.setText(R.string.yr_sdk_inputpwerr);
        dialogView.findViewById(R.id.setting_BtnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes only the prompt and leaves the login dialog open for another try.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        //去修改密码
        dialogView.findViewById(R.id.setting_BtnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm opens the password recovery dialog with the trimmed account. It then
                // closes both the prompt and the login dialog.
                new FindPasswordDialog(activity, accountEdit.getText().toString().trim());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dismissDialog();
            }
        });
    }
}
