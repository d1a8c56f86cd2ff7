/*
 * Mutable record for one stored account: a name, a password, an int user type and two flags. The
 * numbers default to 0 and the flags to false until set.
 */
package com.yr.gamesdk.bean;

/**
 * 本地保存的会员，userType 见 MemberCache 的 TYPE_*
 */
public class Member {
    private String userName;
    private String userPassword;
    /**
     * Plain int with no range check; it is 0 when never set.
     */
    private int userType;
    private boolean otherUserBinding;
    /**
     * Only a stored flag; nothing in this class keeps it true on at most one Member.
     */
    private boolean lastLogin;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public boolean isOtherUserBinding() {
        return otherUserBinding;
    }

    public void setOtherUserBinding(boolean otherUserBinding) {
        this.otherUserBinding = otherUserBinding;
    }

    public boolean isLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(boolean lastLogin) {
        this.lastLogin = lastLogin;
    }
}
