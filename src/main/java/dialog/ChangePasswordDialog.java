/*
 * Lets a user change an account password: a three-row list collects account, old and new password,
 * validateInput checks them locally, and submitChangePassword posts a signed request whose reply
 * returns to onHttpResult. On success the new password replaces the cached one in MemberCache and
 * the manual LoginDialog opens again. The edit fields are fetched from the list's children after a
 * delay and stay null until then, and the static dialog is replaced each time a new instance is
 * built.
 */
package dialog;

import app.http.ApiUrls;
import app.http.RequestManager;
import app.http.ResultChecker;
import model.item.LoginItemInfo;
import app.error.HttpResultListener;
import app.model.RequestParams;
import storage2.MemberCache;
import ui.adapter.LoginItemAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.yr.gamesdk.R;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.utils.DialogUtil;
import com.yr.gamesdk.utils.ParamSigner;
import com.yr.gamesdk.widget.DeleteEditText;
import com.yr.gamesdk.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordDialog implements HttpResultListener {
    private static final String TAG = ChangePasswordDialog.class.getSimpleName();
    private static final String REQUEST_CHANGE_PWD = "change_pwd";

    private Activity activity;
    private static Dialog dialog;
    private View rootView;
    private ListViewForScrollView listView;
    LoginItemAdapter adapter;
    private List<LoginItemInfo> items;
    DeleteEditText accountEdit,passwordEdit,newPasswordEdit;
    private String presetAccount;

    public ChangePasswordDialog(Activity activity,String userName) {
        // Closes any dialog left by an earlier instance, since the static field holds only the
        // latest one.
        if(dialog!=null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }
        this.activity = activity;
        items = new ArrayList<LoginItemInfo>();

        presetAccount = userName;

        // Row order matters: the delayed lookup below reads children 0, 1 and 2 as account, old
        // password and new password.
        items.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_user, 0,true,LoginItemInfo.INPUT_ACCOUNT,R.string.yr_sdk_inputaccout,18));
        items.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_password, R.mipmap.yr_sdk_icon_eye,false,LoginItemInfo.INPUT_PASSWORD,R.string.yr_sdk_login_oldpwd_hint,18));
        items.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_password, R.mipmap.yr_sdk_icon_eye,false,LoginItemInfo.INPUT_PASSWORD,R.string.yr_sdk_login_newpwd_hint,18));
        createDialog();
    }

    private void createDialog() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_activity_dialog_login, null);
        initViews();
        dialog = DialogUtil.createDialogWithFixedHeight(activity, rootView);
    }

    private void initViews() {
        TextView title = (TextView) rootView.findViewById(R.id.yr_sdk_tv_title);
        title.setText(R.string.yr_sdk_chage_password);

        rootView.findViewById(R.id.yr_sdk_ll_fb_login).setVisibility(View.GONE);
        rootView.findViewById(R.id.yr_sdk_bottom_info).setVisibility(View.GONE);

        listView = (ListViewForScrollView) rootView.findViewById(R.id.yr_sdk_lv_border);
        adapter = new LoginItemAdapter(activity,items);
        listView.setAdapter(adapter);

        // List rows exist only after the adapter has laid them out, so the fields are fetched 200
        // ms later; until then they are null and validateInput rejects a submit. The account row
        // is prefilled with the given user name and the cursor moved to its end.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                accountEdit = (DeleteEditText) listView.getChildAt(0).findViewById(R.id.yr_sdk_login_item_login_edtext);
                accountEdit.setText(presetAccount);
                accountEdit.setSelection(accountEdit.getText().length());
                passwordEdit = (DeleteEditText) listView.getChildAt(1).findViewById(R.id.yr_sdk_login_item_login_edtext);
                newPasswordEdit = (DeleteEditText) listView.getChildAt(2).findViewById(R.id.yr_sdk_login_item_login_edtext);
            }
        }, 200);

        TextView enterButton = (TextView) rootView.findViewById(R.id.yr_sdk_tv_system_login);
        enterButton.setText(R.string.yr_sdk_sure);
        rootView.findViewById(R.id.yr_sdk_re_system_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when every local check passes; each failing check shows
                // its own toast instead.
                if(validateInput())
                    submitChangePassword();
            }
        });

        rootView.findViewById(R.id.yr_sdk_iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                new LoginDialog(activity);
            }
        });
    }

    private void submitChangePassword(){
        RequestParams params = new RequestParams();
        params.put("appId", GameSDKConfig.getInstance().getAppId());
        params.put("type",1);
        // Values are trimmed as in validateInput, so the request carries exactly what was checked.
        params.put("account",accountEdit.getText().toString().trim());
        params.put("password",passwordEdit.getText().toString().trim());
        params.put("nPassword",newPasswordEdit.getText().toString().trim());

        RequestParams requestParams = ParamSigner.sign(params);
        RequestManager.create().setKeys(REQUEST_CHANGE_PWD).createDialog(activity, false).setRequestParams(requestParams).postAsync(ApiUrls.CHANGE_PASSWORD_URL, this);
    }

    /**
     * Checks stop at the first failure: account not empty, 6 to 18 characters, only letters,
     * digits and underscore; both passwords not empty and 6 to 18 characters; new differs from
     * old. For example "abc12" fails on length before the character check, while "user_01" passes
     * the account checks.
     */
    public boolean validateInput(){
        if(accountEdit == null || passwordEdit == null )
            return  false;
        String account = accountEdit.getText().toString().trim();
        String oldPassword = passwordEdit.getText().toString().trim();
        String newPassword = newPasswordEdit.getText().toString().trim();

        if(account.length() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_input_user_blank), Toast.LENGTH_SHORT).show();
            return false;
        }else if (account.length() < 6 || account.length()>18){
            Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_hint), Toast.LENGTH_SHORT).show();
            return false;
        }else if(!account.matches("^[A-Z_a-z0-9]{1,}$")){
            Toast.makeText(activity,activity.getResources().getString(R.string.yr_sdk_accferror), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(oldPassword.length() == 0 || newPassword.length() == 0){
            Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_input_pwd_blank), Toast.LENGTH_SHORT).show();
            return false;
        }else if(oldPassword.length() < 6 || oldPassword.length()>18 || newPassword.length() < 6 || newPassword.length()>18){
            Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_pwd_hint), Toast.LENGTH_SHORT).show();
            return false;
        }

        if(oldPassword.equals(newPassword)){
            Toast.makeText(activity, activity.getString(R.string.yr_sdk_newpasswordnochange), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onHttpResult(String data, int errorNo, String[] reqKeys, String errorMsg) {
        // A reply that fails the check does nothing in this method, leaving the dialog open for
        // another try.
        if (ResultChecker.checkResponse(data, errorNo, errorMsg)) {
            if (REQUEST_CHANGE_PWD.equals(reqKeys[0])) {
                Toast.makeText(activity, activity.getString(R.string.yr_sdk_passwordchangesuccess), Toast.LENGTH_SHORT).show();
                // Reads the new password back from the field so the cached login matches the one
                // just accepted, then returns to LoginDialog.
                MemberCache.getInstance().addMember(accountEdit.getText().toString().trim(), newPasswordEdit.getText().toString().trim());
                dismissDialog();
                new LoginDialog(activity);
            }
        }
    }
}
