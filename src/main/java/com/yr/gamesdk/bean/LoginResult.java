/*
 * Carries the outcome of one login attempt: the status and login type from
 * GameSDKUserBehaviorListener, the account and user id, the server's raw result, an error text,
 * and whether the account is bound. Values are filled through setters and read back through
 * getters, and toString prints every field for logging.
 */
package com.yr.gamesdk.bean;

import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;

/**
 * 登录返回的结果数据
 */
public class LoginResult {

    /**
     * 登录是否成功结果
     */
    private GameSDKUserBehaviorListener.Status    loginStatus;
    /**
     * 使用的登录方式
     */
    private GameSDKUserBehaviorListener.LoginType loginType;
    /**
     * 登录用户的ID或用户名
     */
    private String    accounts = "";
    /**
     * 登录的服务器返回的结果
     */
    private String    impResultStatus;
    /**
     * 错误信息
     */
    private String    errorInfo;
    //登录的userID
    private String    userSID = "";
    /**
     * 是否是绑定登录的用户帐号，默认为false，不是绑定用户
     */
    private boolean   isBindUser = false;

    /**
     * Starts false, so a result whose setBindUser is never called reports an unbound account.
     */
    public boolean isBindUser() {
        return isBindUser;
    }

    public void setBindUser(boolean bindUser) {
        isBindUser = bindUser;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getImpResultStatus() {
        return impResultStatus;
    }

    public void setImpResultStatus(String impResultStatus) {
        this.impResultStatus = impResultStatus;
    }

    /**
     * Starts as an empty string rather than null, as accounts does, while errorInfo and
     * impResultStatus start as null.
     */
    public String getUserSID() {
        return userSID;
    }

    public void setUserSID(String userSID) {
        this.userSID = userSID;
    }

    /**
     * Null until setLoginStatus is called, since the field has no initial value.
     */
    public GameSDKUserBehaviorListener.Status getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(GameSDKUserBehaviorListener.Status loginStatus) {
        this.loginStatus = loginStatus;
    }

    public GameSDKUserBehaviorListener.LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(GameSDKUserBehaviorListener.LoginType loginType) {
        this.loginType = loginType;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so an unset account shows as '' while an unset
        // errorInfo shows as 'null'.
        return "LoginResult{" +
                "loginStatus=" + loginStatus +
                ", loginType=" + loginType +
                ", accounts='" + accounts + '\'' +
                ", userSID='" + userSID + '\'' +
                ", impResultStatus='" + impResultStatus + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", isBindUser=" + isBindUser +
                '}';
    }
}
