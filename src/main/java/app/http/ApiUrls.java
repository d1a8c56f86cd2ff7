/*
 * Builds the SDK's server endpoint addresses by appending fixed paths to the mailing address taken
 * from GameSDKConfig. All fields are static finals, so the address is read once when this class is
 * first loaded. The config must hold the right address before any code touches these constants,
 * and later changes to it are not seen.
 */
package app.http;

import com.yr.gamesdk.config.GameSDKConfig;

public class ApiUrls {

    /**
     * Parameter name under which RequestManager.addSign stores the value computed by Signer.
     */
    public static final String KEY_SIGN = "sign";

    /**
     * The address and the path are joined with no check, so a configured address that already ends
     * in a slash gives a double slash here.
     */
    public static final String INIT_URL = GameSDKConfig.getInstance().getMailingAddress() + "/init";

    public static final String REGISTER_PHONE_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/regp";
    public static final String REGISTER_FAST_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/regf";
    public static final String LOGIN_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/login";
    public static final String GUEST_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/guest";
    public static final String CHANGE_PASSWORD_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/changepwd";
    public static final String RESET_PASSWORD_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/resetpwd";
    public static final String BIND_GUEST_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/guestbd";
    public static final String BIND_FACEBOOK_URL = GameSDKConfig.getInstance().getMailingAddress() + "/a/fbbd";
    public static final String GOOGLE_LOGIN_URL =  GameSDKConfig.getInstance().getMailingAddress() + "/p/google";

    public static final String WEB_PAY_URL = GameSDKConfig.getInstance().getMailingAddress() + "/webpay";
    public static final String CONTRACT_URL = GameSDKConfig.getInstance().getMailingAddress() + "/contract";
    public static final String MOVE_URL = GameSDKConfig.getInstance().getMailingAddress() + "/move";
    public static final String VERIFY_SID_URL = GameSDKConfig.getInstance().getMailingAddress() + "/verifySid";
}
