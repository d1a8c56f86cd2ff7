/*
 * Computes the request signature as the MD5 of the parameter source string, joined by "||" to the
 * app key from GameSDKConfig. RequestManager.addSign stores the result under ApiUrls.KEY_SIGN.
 */
package app.http;

import android.text.TextUtils;

import app.model.RequestParams;

import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.utils.Md5Util;

class Signer {

    private static final String tag = Signer.class.getSimpleName();

    /**
     * Null params count as empty. When the source string is empty the result is "", not a hash of
     * the app key alone.
     */
    public static String generateSign(RequestParams params) {

        if (params == null) {
            params = new RequestParams();
        }
        StringBuilder source = params.buildSource();
        if (!TextUtils.isEmpty(source)) {
            // Drop the leading separator, then append the app key
            return Md5Util.md5(source.toString().substring(1) + "||" + GameSDKConfig.getInstance().getAppKey());
        } else {
            return "";
        }
    }
}
