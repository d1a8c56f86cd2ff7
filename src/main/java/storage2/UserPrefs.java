/*
 * Static accessors for the current user's session values, the FB ids, the advertising id, order
 * data, a replacement-order counter and a dialog height. Each is kept under its own key through
 * PrefsHelper. Getters return an empty string, 0 or ViewGroup.LayoutParams.WRAP_CONTENT for a key
 * that was never written. clearAll resets the user and order values.
 */
package storage2;

import android.view.ViewGroup;

public class UserPrefs {

    /**
     * 当前登录用户SID
     */
    private static final String KEY_USER_SID = "user_sid";

    /**
     * 当前登录用户ID
     */
    private static final String KEY_USER_ID = "user_id";

    /**
     * 当前登录用户名称
     */
    private static final String KEY_USER_NAME = "user_name";

    /**
     * FB用户ID
     */
    private static final String KEY_FB_USER_ID = "fb_user_id";

    /**
     * FB用户SID
     */
    private static final String KEY_FB_USER_SID = "fb_user_sid";

    /**
     * 广告ID
     */
    private static final String KEY_ADVERTISING_ID = "advertisingId";

    /**
     * 订单数据
     */
    private static final String KEY_ORDER_DATA = "orderData";

    /**
     * 补单次数
     */
    private static final String KEY_REPLACEMENT_ORDER_NUM = "replacementOrderMum";

    /**
     * Dialog 高度
     */
    private static final String KEY_DIALOG_HEIGHT = "dialog_height";

    public static int getDialogHeight() {
        // An unset height returns the WRAP_CONTENT constant, which is negative, so a stored
        // positive height can be told apart from the default.
        return PrefsHelper.getInstance().getInt(KEY_DIALOG_HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void setDialogHeight(int dialogHeight) {
        PrefsHelper.getInstance().putInt(KEY_DIALOG_HEIGHT, dialogHeight);
    }

    public static void setOrderData(String orderData) {
        // The value is stored in the PrefsHelper file, so it is separate from the order list
        // OrderCache keeps under the same key name.
        PrefsHelper.getInstance().putString(KEY_ORDER_DATA, orderData);
    }

    public static void setReplacementOrderNum(int mum) {
        // The count is stored as given, with no bounds check. 0 is both the reset value and the
        // unset default.
        PrefsHelper.getInstance().putInt(KEY_REPLACEMENT_ORDER_NUM, mum);
    }

    public static String getOrderData() {
        return PrefsHelper.getInstance().getString(KEY_ORDER_DATA, "");
    }

    public static int getReplacementOrderNum() {
        return PrefsHelper.getInstance().getInt(KEY_REPLACEMENT_ORDER_NUM, 0);
    }

    public static void setAdvertisingId(String advertisingId) {
        PrefsHelper.getInstance().putString(KEY_ADVERTISING_ID, advertisingId);
    }

    public static String getAdvertisingId() {
        return PrefsHelper.getInstance().getString(KEY_ADVERTISING_ID, "");
    }

    public static void setFbUserSid(String fbUserSid) {
        PrefsHelper.getInstance().putString(KEY_FB_USER_SID, fbUserSid);
    }

    public static String getFbUserSid() {
        return PrefsHelper.getInstance().getString(KEY_FB_USER_SID, "");
    }

    public static void setUserSid(String userSid) {
        PrefsHelper.getInstance().putString(KEY_USER_SID, userSid);
    }

    public static String getUserSid() {
        return PrefsHelper.getInstance().getString(KEY_USER_SID, "");
    }

    public static void setFbUserId(String userId) {
        PrefsHelper.getInstance().putString(KEY_FB_USER_ID, userId);
    }

    public static String getFbUserId() {
        return PrefsHelper.getInstance().getString(KEY_FB_USER_ID, "");
    }

    public static void setUserId(String userId) {
        PrefsHelper.getInstance().putString(KEY_USER_ID, userId);
    }

    public static String getUserId() {
        return PrefsHelper.getInstance().getString(KEY_USER_ID, "");
    }

    public static void setUserName(String userName) {
        PrefsHelper.getInstance().putString(KEY_USER_NAME, userName);
    }

    public static String getUserName() {
        return PrefsHelper.getInstance().getString(KEY_USER_NAME, "");
    }

    /**
     * 清除当前用户及订单相关数据
     */
    public static void clearAll() {
        // Writes empty values instead of removing keys, so the getters afterwards return the same
        // results as when nothing was set. The advertising id and dialog height are kept. Each
        // setter commits on its own, so this makes seven synchronous writes.
        setUserName("");
        setUserId("");
        setUserSid("");
        setOrderData("");
        setFbUserSid("");
        setFbUserId("");
        setReplacementOrderNum(0);
    }
}
