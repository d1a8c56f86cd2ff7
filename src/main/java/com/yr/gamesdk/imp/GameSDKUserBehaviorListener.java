/*
 * Callback contract the SDK host implements to receive login and registration results; the nested
 * enums name login sources and result states.
 */
package com.yr.gamesdk.imp;

import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.RegisterResult;

public interface GameSDKUserBehaviorListener {
    enum LoginType {
        GUEST,ACCOUNTS,FACEBOOK
    }
    enum Status{
        LOGIN_TYPE_FAIRLY,LOGIN_TYPE_SUCCEED,LOGIN_TYPE_CANCEL,REGISTER_TYPE_FAIRLY,REGISTER_TYPE_SUCCEED
    }

    void onLogin(LoginResult loginResult);

    /**
     * 注册
     */
    void onRegister(RegisterResult registerResult);
}
