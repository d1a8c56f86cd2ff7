/*
 * Mutable holder of accounts and userSID. Both start as empty strings rather than null, and
 * toString prints them quoted.
 */
package com.yr.gamesdk.bean;

/**
 * 当前登录用户的信息
 */
public class UserInfo {
    private String accounts = "";
    private String userSID = "";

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

    @Override
    public String toString() {
        return "UserInfo{accounts='" + accounts + "', userSID='" + userSID + "'}";
    }
}
