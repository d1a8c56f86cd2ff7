/*
 * Turns a server status code into a localized message from the SDK's string resources, for
 * ResultChecker to show as a toast. Each known code maps to one resource, and unknown codes give
 * an empty string.
 */
package app.http;

import com.yr.gamesdk.R;
import com.yr.gamesdk.utils.ContextUtil;

public class ErrorMessages {
    public ErrorMessages() {
    }

    /**
     * Codes are matched as exact strings, so "090001" or " 90001" fall through to the default. A
     * null code throws NullPointerException, because a Java switch on a String dereferences it.
     * ResultChecker only calls this after checking the status is neither null nor empty.
     */
    public static String getErrorMessage(String code) {
        switch (code) {
            case "90001":
                return getStringRes(R.string.yr_sdk_er_90001_code);
            case "90002":
                return getStringRes(R.string.yr_sdk_er_90002_code);
            case "90003":
                return getStringRes(R.string.yr_sdk_er_90003_code);
            case "90004":
                return getStringRes(R.string.yr_sdk_er_90004_code);
            case "90005":
                return getStringRes(R.string.yr_sdk_er_90005_code);
            case "91001":
                return getStringRes(R.string.yr_sdk_er_91001_code);
            case "91002":
                return getStringRes(R.string.yr_sdk_er_91002_code);
            case "91003":
                return getStringRes(R.string.yr_sdk_er_91003_code);
            case "91004":
                return getStringRes(R.string.yr_sdk_er_91004_code);
            case "91005":
                return getStringRes(R.string.yr_sdk_er_91005_code);
            case "91006":
                return getStringRes(R.string.yr_sdk_er_91006_code);
            case "91007":
                return getStringRes(R.string.yr_sdk_er_91007_code);
            // Several codes use named resources rather than the numbered yr_sdk_er_ ones, so a new
            // message for one of these codes must change that named string.
            case "91008":
                return getStringRes(R.string.yr_sdk_accountexist);
            case "91009":
                return getStringRes(R.string.yr_sdk_er_91009_code);
            case "91010":
                return getStringRes(R.string.yr_sdk_er_91010_code);
            case "92001":
                return getStringRes(R.string.yr_sdk_er_92001_code);
            case "92002":
                return getStringRes(R.string.yr_sdk_er_92002_code);
            case "92003":
                return getStringRes(R.string.yr_sdk_pwferror);
            case "92004":
                return getStringRes(R.string.yr_sdk_er_92004_code);
            case "93001":
                return getStringRes(R.string.yr_sdk_guestforbid);
            case "93002":
                return getStringRes(R.string.yr_sdk_er_93002_code);
            case "93003":
                return getStringRes(R.string.yr_sdk_er_93003_code);
            case "93004":
                return getStringRes(R.string.yr_sdk_er_93004_code);
            case "93005":
                return getStringRes(R.string.yr_sdk_emailformaterror);
            case "93006":
                return getStringRes(R.string.yr_sdk_er_93006_code);
            case "93007":
                return getStringRes(R.string.yr_sdk_er_93007_code);
            case "94001":
                return getStringRes(R.string.yr_sdk_er_94001_code);
            case "98001":
                return getStringRes(R.string.yr_sdk_er_98001_code);
            case "98002":
                return getStringRes(R.string.yr_sdk_er_98002_code);
            case "98003":
                return getStringRes(R.string.yr_sdk_er_98003_code);
            case "98004":
                return getStringRes(R.string.yr_sdk_er_98004_code);
            case "98005":
                return getStringRes(R.string.yr_sdk_er_98005_code);
            case "41001":
                return getStringRes(R.string.yr_sdk_oldpwfail);
            case "41002":
                return getStringRes(R.string.yr_sdk_newpasswordnochange);
            case "41003":
                return getStringRes(R.string.yr_sdk_er_41003_code);
            case "41004":
                return getStringRes(R.string.yr_sdk_er_41004_code);
            case "41005":
                return getStringRes(R.string.yr_sdk_usernotexist);
            case "41006":
                return getStringRes(R.string.yr_sdk_emaildiff);
            case "41007":
                return getStringRes(R.string.yr_sdk_guestaccount);
            case "41008":
                return getStringRes(R.string.yr_sdk_er_41008_code);
            // The empty string means "no message known": ResultChecker checks for it and shows no
            // toast.
            default:
                return "";
        }

    }

    /**
     * Resolves through the application context held by ContextUtil, so that context must be set
     * before any lookup, and the text follows the app's current locale.
     */
    private static String getStringRes(int id) {
        return ContextUtil.getApplicationContext().getString(id);
    }
}
