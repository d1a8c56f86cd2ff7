/*
 * Turns a network status code into a localized string resource. For code -1 it also looks at the
 * text of the underlying exception.
 */
package network;

import com.yr.gamesdk.R;
import com.yr.gamesdk.utils.ContextUtil;

/**
 * 提供网络错误消息
 */
public class NetErrorMessages {
    /**
     * 获取网络错误消息
     * @param networkCode 网络错误码
     * @param errorInformation 错误信息
     * @return
     */
    public static String getErrorMessage(int networkCode, String errorInformation) {
        String result = null;
        switch (networkCode) {
            // For -1 the message depends on the prefix of errorInformation: null or a
            // ConnectException gives yr_sdk_networkbusy, an IllegalArgumentException gives
            // yr_sdk_paramerror, and anything else gives yr_sdk_net_busy.
            case  -1:
                if (errorInformation == null) {
                    result = ContextUtil.getApplicationContext().getString(R.string.yr_sdk_networkbusy);
                } else if (errorInformation.startsWith("java.net.ConnectException:")) {
                    result = ContextUtil.getApplicationContext().getString(R.string.yr_sdk_networkbusy);
                } else if (errorInformation.startsWith("java.lang.IllegalArgumentException:")) {
                    result = ContextUtil.getApplicationContext().getString(R.string.yr_sdk_paramerror);
                } else {
                    result = ContextUtil.getApplicationContext().getString(R.string.yr_sdk_net_busy);
                }
                break;        
            case 502 :
                result = ContextUtil.getApplicationContext().getString(R.string.yr_sdk_net_without_links);
                break;
            case 400 :
            case 403 :
            case 404 :
            case 500 :
                result = ContextUtil.getApplicationContext().getString(R.string.yr_sdk_net_busy);
                break;
        }
        
        // Any code not listed, such as 401 or 503, leaves result null, so callers must be ready
        // for a null message.
        return result;
    }
}
