/*
 * Shows a password-recovery form with account and email fields in a fixed-height dialog, validates
 * the input and posts a signed reset request whose reply comes back through onHttpResult.
 * Construction closes any dialog left by an earlier instance, builds the two form rows, then
 * inflates the shared login layout and hides its social-login and footer sections. The edit fields
 * are looked up from the list rows 200 ms after the adapter is set, and validateInput rejects a
 * tap that comes before then. After a successful reset, or when the back arrow is pressed, the
 * dialog closes and a LoginDialog opens.
 */
package dialog;

import app.http.RequestManager;
import app.http.ResultChecker;
import app.http.ApiUrls;
import app.error.HttpResultListener;
import app.model.RequestParams;
import model.item.LoginItemInfo;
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

public class FindPasswordDialog implements HttpResultListener {

	private static final String TAG = FindPasswordDialog.class.getSimpleName();

	/**
	 * Key attached to the reset request; onHttpResult compares keys[0] against it to recognise its
	 * own reply.
	 */
	private static final String RESET_PWD_TAG = "reset_pwd";

	private Activity activity;

	/**
	 * Static, so only one recovery dialog is tracked at a time; a new instance or dismissDialog
	 * acts on whichever was created last.
	 */
	private static Dialog dialog;

	private View rootView;
	private ListViewForScrollView listView;
	/**
	 * Filled in by the delayed lookup in initViews and null until it runs.
	 */
	DeleteEditText accountEdit;
	DeleteEditText emailEdit;
	LoginItemAdapter adapter;

	private List<LoginItemInfo> formItems;

	private String account;

	public FindPasswordDialog(Activity activity, String account) {
		// Closes and forgets the dialog of an earlier instance before this one builds its own.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		this.activity = activity;
		this.formItems = new ArrayList<>();
		this.account = account;
		// Row order matters: initViews reads list child 0 as the account field and child 1 as the
		// email field.
		formItems.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_user, 0, true, LoginItemInfo.INPUT_ACCOUNT, R.string.yr_sdk_inputaccout, 18));

		formItems.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_email, 0, true, LoginItemInfo.INPUT_TEXT, R.string.yr_sdk_inputemail, 0));
		showDialog();
	}

	private void showDialog() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_activity_dialog_login, null);
		initViews();
		dialog = DialogUtil.createDialogWithFixedHeight(activity, rootView);
	}

	private void initViews() {
		TextView titleView = (TextView) rootView.findViewById(R.id.yr_sdk_tv_title);
		titleView.setText(R.string.yr_sdk_findpassword);
		rootView.findViewById(R.id.yr_sdk_ll_fb_login).setVisibility(View.GONE);
		rootView.findViewById(R.id.yr_sdk_bottom_info).setVisibility(View.GONE);


		listView = (ListViewForScrollView) rootView.findViewById(R.id.yr_sdk_lv_border);
		adapter = new LoginItemAdapter(activity, formItems);
		listView.setAdapter(adapter);
		// ListView rows exist only after layout, so the edit fields are fetched after a 200 ms
		// delay, by position in formItems.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				accountEdit = (DeleteEditText) listView.getChildAt(0).findViewById(R.id.yr_sdk_login_item_login_edtext);
				accountEdit.setText(account);
				// Puts the cursor after the prefilled account text.
				accountEdit.setSelection(accountEdit.getText().length());
				emailEdit = (DeleteEditText) listView.getChildAt(1).findViewById(R.id.yr_sdk_login_item_login_edtext);
			}
		}, 200);

		TextView systemLoginView = (TextView) rootView.findViewById(R.id.yr_sdk_tv_system_login);
		systemLoginView.setText(R.string.yr_sdk_findpassword);

		final View systemLoginButton = rootView.findViewById(R.id.yr_sdk_re_system_login);
		systemLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent while validation fails; each failed check has already shown its
				// own toast.
				if (validateInput()) {
					requestResetPassword();
				}
			}
		});

		View loginView = rootView.findViewById(R.id.yr_sdk_iv_title_left);
		// The back arrow returns to the login dialog.
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				new LoginDialog(activity);
			}
		});
	}

	/**
	 * Sends type 1 with the trimmed account and email, signed by ParamSigner; the reply reaches
	 * onHttpResult with keys {reset_pwd}.
	 */
	private void requestResetPassword() {
		RequestParams params = new RequestParams();
		params.put("appId", GameSDKConfig.getInstance().getAppId());
		params.put("type", 1);
		params.put("account", accountEdit.getText().toString().trim());
		params.put("email", emailEdit.getText().toString().trim());
		RequestParams requestParams = ParamSigner.sign(params);
		RequestManager.create().setKeys(RESET_PWD_TAG).createDialog(activity, false).setRequestParams(requestParams).postAsync(ApiUrls.RESET_PASSWORD_URL, this);
	}

	/**
	 * Checks in order and stops at the first failure with a toast: fields present, account
	 * non-empty, account 6 to 18 characters, account only letters, digits and underscore, email
	 * non-empty, email valid per DialogUtil. For example "ab_12" fails on length (5) before the
	 * pattern is tried, and "abc-123" passes length but fails the pattern.
	 */
	public boolean validateInput() {
		if (accountEdit == null || emailEdit == null) {
			return false;
		}
		String uname = accountEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();
		if (uname.length() == 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_input_user_blank), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (uname.length() < 6 || uname.length() > 18) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_hint), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			String regaccount = "^[A-Z_a-z0-9]{1,}$";
			boolean accres = uname.matches(regaccount);
			if (!accres) {
				Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_accferror), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		if (email.length() == 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_input_email_blank), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (email.length() > 0 && !DialogUtil.isValidEmail(email)) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_please_input_valid_email), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Static and acts on the last created dialog; does nothing if none is showing.
	 */
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}


	@Override
	public void onHttpResult(String result, int requestCode, String[] keys, String message) {
		// ResultChecker decides whether the reply counts as success; any other reply stops here.
		if (!ResultChecker.checkResponse(result, requestCode, message)) {
			return;
		}
		// On the reset reply the user gets a confirmation toast and is sent back to the login
		// dialog.
		if (RESET_PWD_TAG.equals(keys[0])) {
			Toast.makeText(activity, activity.getString(R.string.yr_sdk_sendemailsuccess), Toast.LENGTH_SHORT).show();
			dismissDialog();
			new LoginDialog(activity);
		}
	}
}
