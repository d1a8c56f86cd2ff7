/*
 * Carries the outcome of one registration: success status, account name, user id, an error text
 * and the server's raw result status, set through setters and read through getters.
 */
package com.yr.gamesdk.bean;

import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;

/**
 * 注册结果
 */
public class RegisterResult {

    /**
     * Null until setRegisterStatus is called, so callers checking success must handle a null
     * status.
     */
    private GameSDKUserBehaviorListener.Status registerStatus; //是否注册成功
    private String accounts = "";//注册的用户名
    private String userSID = "";//注册的userID
    /**
     * Unlike accounts and userSID, errorInfo and impResultStatus start as null rather than an
     * empty string.
     */
    private String errorInfo;
    private String impResultStatus;//服务器返回的结果状态

    public String getImpResultStatus() {
        return impResultStatus;
    }

    public void setImpResultStatus(String impResultStatus) {
        this.impResultStatus = impResultStatus;
    }

    public GameSDKUserBehaviorListener.Status getRegisterStatus() {
        return registerStatus;
    }

    public void setRegisterStatus(GameSDKUserBehaviorListener.Status registerStatus) {
        this.registerStatus = registerStatus;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    public String getUserSID() {
        return userSID;
    }

    public void setUserSID(String userSID) {
        this.userSID = userSID;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // Prints accounts as '' when never set, but an unset errorInfo or impResultStatus as
        // 'null'.
        return "RegisterResult{" +
                "registerStatus=" + registerStatus +
                ", accounts='" + accounts + '\'' +
                ", userSID='" + userSID + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", impResultStatus='" + impResultStatus + '\'' +
                '}';
    }
}
