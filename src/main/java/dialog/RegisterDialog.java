/*
 * Drives one form used for three flows chosen by type: fast registration, binding a guest account,
 * and a bind variant that also stores the returned uid and sid under the separate Fb user keys.
 * The constructor builds account, password and email rows, inflates the shared login layout and,
 * for registration only, asks the server for a distributed user id, which is saved to UserPrefs.
 * The confirm button validates the form and posts a signed request carrying the stored uid.
 * onHttpResult then saves the session, caches the credentials, notifies the SDK's user behaviour
 * listener and closes the dialog. Only one dialog is tracked at a time through the static field.
 */
package dialog;

import app.http.RequestManager;
import app.http.ResultChecker;
import app.http.ApiUrls;
import app.error.HttpResultListener;
import app.model.RequestParams;
import model.item.LoginItemInfo;
import ui.adapter.LoginItemAdapter;
import storage2.MemberCache;
import storage2.UserPrefs;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.bean.RegisterResult;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.DialogUtil;
import com.yr.gamesdk.utils.ParamSigner;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.widget.DeleteEditText;
import com.yr.gamesdk.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class RegisterDialog implements HttpResultListener {

	private static final String TAG = RegisterDialog.class.getSimpleName();

	/**
	 * Key for the id distribution request sent on opening in registration mode.
	 */
	private static final String DISTRIBUTE_USER_TAG = "DistributeUser";

	/**
	 * Always the first key of a register or bind request; the second key tells which of the two it
	 * was.
	 */
	private static final String REGISTER_TAG = "register";

	/**
	 * 注册
	 */
	public static final int TYPE_REGISTER = 1;
	/**
	 * 绑定
	 */
	public static final int TYPE_BIND = 2;

	/**
	 * 绑定，并另存 uid 和 sid
	 */
	public static final int TYPE_BIND_UPGRADE = 3;

	private Activity activity;

	/**
	 * Static: each new instance closes the previous one, and dismissDialog acts on the last one
	 * created.
	 */
	private static Dialog dialog;

	private View rootView;
	private ListViewForScrollView listView;
	/**
	 * Found in the list rows after a delay in initViews and null until then; validateInput returns
	 * false while the account or password field is null.
	 */
	DeleteEditText accountEdit;
	DeleteEditText passwordEdit;
	DeleteEditText emailEdit;
	LoginItemAdapter adapter;

	private List<LoginItemInfo> formItems;

	private CheckBox protocolCheck;

	/**
	 * One of TYPE_REGISTER, TYPE_BIND or TYPE_BIND_UPGRADE; with any other value the title is left
	 * unset and the confirm button sends nothing.
	 */
	private int type;

	private Member member;

	/**
	 * Plain registration with no member.
	 */
	public RegisterDialog(Activity activity) {
		this(activity, TYPE_REGISTER, null);
	}

	public RegisterDialog(Activity activity, int type, Member member) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		this.activity = activity;
		this.type = type;
		this.formItems = new ArrayList<>();
		this.member = member;
		formItems.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_user, 0, true, LoginItemInfo.INPUT_ACCOUNT, R.string.yr_sdk_login_hint, 18));
		formItems.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_password, R.mipmap.yr_sdk_icon_eye, false, LoginItemInfo.INPUT_PASSWORD, R.string.yr_sdk_login_pwd_hint, 18));

		// The bind modes pass an extra false to the email row; registration uses the constructor
		// without it.
		if (this.type == TYPE_BIND_UPGRADE || this.type == TYPE_BIND) {
			formItems.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_email, 0, true, LoginItemInfo.INPUT_EMAIL, R.string.yr_sdk_tips_email_hint, 0, false));
		} else {
			formItems.add(new LoginItemInfo(R.mipmap.yr_sdk_icon_email, 0, true, LoginItemInfo.INPUT_EMAIL, R.string.yr_sdk_tips_email_hint, 0));
		}
		showDialog();
	}

	private void showDialog() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_activity_dialog_login, null);
		initViews();
		dialog = DialogUtil.createDialogWithFixedHeight(activity, rootView);
		// Only registration asks for a distributed uid; the bind modes keep the uid already in
		// UserPrefs.
		if (type == TYPE_REGISTER) {
			requestDistributeUser();
		}
	}

	private void initViews() {
		TextView titleView = (TextView) rootView.findViewById(R.id.yr_sdk_tv_title);
		rootView.findViewById(R.id.yr_sdk_ll_fb_login).setVisibility(View.GONE);
		rootView.findViewById(R.id.yr_sdk_bottom_info).setVisibility(View.GONE);

		TextView systemLoginView = (TextView) rootView.findViewById(R.id.yr_sdk_tv_system_login);
		final View systemLoginButton = rootView.findViewById(R.id.yr_sdk_re_system_login);

		// Registration shows the user agreement row, checked by default, and ties the confirm
		// button's enabled state and background to that box.
		if (type == TYPE_REGISTER) {
			titleView.setText(R.string.yr_sdk_register_titile);
			systemLoginView.setText(R.string.yr_sdk_register);

			protocolCheck = (CheckBox) rootView.findViewById(R.id.yr_sdk_cb_user_prot);
			View userProtLayout = rootView.findViewById(R.id.ll_user_prot);

			userProtLayout.setVisibility(View.VISIBLE);
			protocolCheck.setChecked(true);

			protocolCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								systemLoginButton.setEnabled(true);
								systemLoginButton.setBackgroundResource(R.mipmap.yr_sdk_btn_login);
							} else {
								systemLoginButton.setEnabled(false);
								systemLoginButton.setBackgroundResource(R.mipmap.yr_sdk_btn_notregister);
							}
						}
					});

			userProtLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the agreement row opens the contract page in a WebDialog.
					new WebDialog(activity, R.string.yr_sdk_register_service_tile, ApiUrls.CONTRACT_URL);
				}
			});

		} else if (type == TYPE_BIND || type == TYPE_BIND_UPGRADE) {
			titleView.setText(R.string.yr_sdk_bind_titile);
			systemLoginView.setText(R.string.yr_sdk_sure);
		}

		systemLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					// Registration and binding send the same parameters and differ only in URL and
					// second key.
					if (type == TYPE_REGISTER) { //快速注册
						sendRegisterRequest(ApiUrls.REGISTER_FAST_URL, REGISTER_TAG);


					} else if (type == TYPE_BIND || type == TYPE_BIND_UPGRADE) {
						sendRegisterRequest(ApiUrls.BIND_GUEST_URL, "bind");
					}
				}
			}
		});
		listView = (ListViewForScrollView) rootView.findViewById(R.id.yr_sdk_lv_border);
		adapter = new LoginItemAdapter(activity, formItems);
		listView.setAdapter(adapter);
		// Rows 0, 1 and 2 of formItems map to account, password and email, so reordering the rows
		// in the constructor changes which field is read.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				accountEdit = (DeleteEditText) listView.getChildAt(0).findViewById(R.id.yr_sdk_login_item_login_edtext);
				passwordEdit = (DeleteEditText) listView.getChildAt(1).findViewById(R.id.yr_sdk_login_item_login_edtext);
				emailEdit = (DeleteEditText) listView.getChildAt(2).findViewById(R.id.yr_sdk_login_item_login_edtext);
			}
		}, 200);

		View loginView = rootView.findViewById(R.id.yr_sdk_iv_title_left);
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration returns to LoginDialog; the bind modes reopen AutoLoginDialog with
				// the last logged-in member, or open nothing if there is none.
				dismissDialog();
				if (type == TYPE_REGISTER) {
					new LoginDialog(activity);
				} else if (type == TYPE_BIND || type == TYPE_BIND_UPGRADE) {
					Member member = MemberCache.getInstance().getLastLoginMember();
					if (member != null) {
						new AutoLoginDialog(activity, member);
					}
				}
			}
		});
	}

	/**
	 * 发送注册或绑定请求
	 *
	 * @param registerUrl
	 * @param key         register or bind
	 */
	private void sendRegisterRequest(String registerUrl, String key) {
		// uid comes from UserPrefs, so in registration it carries the id from
		// requestDistributeUser if that reply has already arrived.
		RequestParams params = new RequestParams();
		params.put("appId", GameSDKConfig.getInstance().getAppId());
		params.put("type", 1);
		params.put("uid", UserPrefs.getUserId());
		params.put("password", passwordEdit.getText().toString().trim());
		params.put("account", accountEdit.getText().toString().trim());
		params.put("email", emailEdit.getText().toString().trim());
		params.put("channelId", GameSDKConfig.getInstance().getChannelId());
		params.put("ext", "");
		RequestParams requestParams = ParamSigner.sign(params);
		SDKLoggerUtil.getLogger().e("request-url:" + registerUrl);
		// keys become {register, key}; onHttpResult routes on keys[0] and picks the toast from
		// keys[1].
		RequestManager.create().setKeys(REGISTER_TAG, key).createDialog(activity, false).setRequestParams(requestParams).postAsync(registerUrl, this);
	}

	private void requestDistributeUser() {
		RequestParams params = new RequestParams();
		params.put("appId", GameSDKConfig.getInstance().getAppId());
		params.put("type", 1);
		params.put("channelId", GameSDKConfig.getInstance().getChannelId());
		params.put("ext", "");
		RequestParams requestParams = ParamSigner.sign(params);
		// Sent without the progress dialog that the confirm request creates.
		RequestManager.create().setKeys(DISTRIBUTE_USER_TAG).setRequestParams(requestParams).postAsync(ApiUrls.REGISTER_PHONE_URL, this);
	}

	/**
	 * Set by onHttpResult for a register or bind reply; decides whether the dialog closes
	 * afterwards.
	 */
	boolean succeeded;  //注册是否成功

	/**
	 * Stops at the first failing rule with a toast: fields present, account non-empty, 6 to 18
	 * characters and only letters, digits and underscore, password non-empty and 6 to 18
	 * characters, email optional but valid if entered, and in registration the agreement checked.
	 * For example "secret1" (7 characters) passes the password length check, while a 19-character
	 * password fails it.
	 */
	public boolean validateInput() {
		if (accountEdit == null || passwordEdit == null) {
			return false;
		}
		String uname = accountEdit.getText().toString().trim();
		String pword = passwordEdit.getText().toString().trim();
		if (uname.length() == 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_input_user_blank), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (uname.length() < 6 || uname.length() > 18) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_tips_account_hint), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			String regaccount = "^[A-Z_a-z0-9]{1,}$";
			boolean accres = uname.matches(regaccount);
			if (!accres) {
				Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_accferror), Toast.LENGTH_SHORT).show();
				return false;
			}

		}
		if (pword.length() == 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_login_input_pwd_blank), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (pword.length() < 6 || pword.length() > 18) {
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_tips_pwd_hint), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (emailEdit != null) {
			String email = emailEdit.getText().toString().trim();
			// An empty email is allowed; any text entered must pass DialogUtil.isValidEmail.
			if (emailEdit.length() > 0 && !DialogUtil.isValidEmail(email)) {
				Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_please_input_valid_email), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// protocolCheck is set only in registration mode, so the type test must come first.
		if (type == TYPE_REGISTER && !protocolCheck.isChecked()) {  //快速注册，用户协议是否同意
			Toast.makeText(activity, activity.getResources().getString(R.string.yr_sdk_register_user_agreement), Toast.LENGTH_SHORT).show();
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
	public void onHttpResult(String result, int requestCode, String[] keys, String message) {
		try {
			// Routes on the first key: register or bind replies versus the distributed uid reply.
			if (REGISTER_TAG.equals(keys[0])) {
				GameSDKUserBehaviorListener sdkUserBehaviorListener = YRGameSDKManager.getInstance().getSdkUserBehaviorListener();
				RegisterResult registerResult = new RegisterResult();
				// A failed check still builds a RegisterResult marked as failed and reports it to
				// the listener, but leaves the dialog open.
				if (ResultChecker.checkResponse(result, requestCode, message)) {
					JSONObject data = JSONObject.parseObject(result);
					String sid = data.getString("sid");
					String status = data.getString("status");
					// A returned non-empty uid replaces the stored user id; in the upgrade mode it
					// is also kept as the Fb user id, and the sid below is handled the same way.
					if (data.containsKey("uid")) {
						String newuserId = data.getString("uid");
						if (!Utility.isNullOrEmpty(newuserId)) {
							UserPrefs.setUserId(newuserId);
							if (type == TYPE_BIND_UPGRADE) {
								UserPrefs.setFbUserId(newuserId);
							}
						}
					}
					if (!Utility.isNullOrEmpty(sid)) {
						registerResult.setUserSID(sid);
						UserPrefs.setUserSid(sid);
						if (type == TYPE_BIND_UPGRADE) {
							UserPrefs.setFbUserSid(sid);
						}
					}

					if (!Utility.isNullOrEmpty(status)) {
						registerResult.setImpResultStatus(status);
					}
					// The account typed in the form becomes the stored user name and, with the
					// password, is added to MemberCache.
					registerResult.setAccounts(accountEdit.getText().toString().trim());
					UserPrefs.setUserName(accountEdit.getText().toString().trim());
					MemberCache.getInstance().addMember(accountEdit.getText().toString().trim(),
							passwordEdit.getText().toString().trim());
					registerResult.setRegisterStatus(GameSDKUserBehaviorListener.Status.REGISTER_TYPE_SUCCEED);

					// The second key is "bind" or "register" from sendRegisterRequest; only
					// registration records the completion event with the tracking library.
					String tag = keys[1];

					if (!Utility.isNullOrEmpty(tag)) {
						if (tag.equals("bind")) {
							ResultChecker.showToast(activity.getString(R.string.yr_sdk_accountbindsuccess));
						} else if (tag.equals(REGISTER_TAG)) {
							AppsFlyerLib.getInstance().trackEvent(activity, "af_complete_registration", null);
							ResultChecker.showToast(activity.getString(R.string.yr_sdk_registersuccess));
						}
					}

					succeeded = true;

					// Outside the upgrade mode the Fb user id and sid are reset to empty, so only
					// the upgrade flow leaves them set.
					if (type != TYPE_BIND_UPGRADE) {
						UserPrefs.setFbUserSid("");
						UserPrefs.setFbUserId("");
					}
				} else {
					succeeded = false;
					registerResult.setErrorInfo("fail");
					registerResult.setRegisterStatus(GameSDKUserBehaviorListener.Status.REGISTER_TYPE_FAIRLY);
				}
				// The listener is told of both success and failure, and before the dialog closes.
				if (sdkUserBehaviorListener != null) {
					sdkUserBehaviorListener.onRegister(registerResult);
				}
				if (succeeded) {
					dismissDialog();
				}
			} else if (DISTRIBUTE_USER_TAG.equals(keys[0])) {
				// The distributed uid is saved only when non-empty and becomes the uid sent by a
				// later register request.
				if (ResultChecker.checkResponse(result, requestCode, message)) {
					JSONObject data = JSONObject.parseObject(result);
					String newuid = data.getString("uid");
					if (!TextUtils.isEmpty(newuid)) {
						UserPrefs.setUserId(newuid);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while handling the reply, such as from parsing, is printed and
			// dropped, so the listener may not be called.
			e.printStackTrace();
		}
	}
}
