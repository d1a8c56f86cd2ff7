/*
 * Lets RequestManager.addSign be used inline, for example as an argument.
 */
package com.yr.gamesdk.utils;

import app.http.RequestManager;
import app.model.RequestParams;

public class ParamSigner {

    /**
     * 加上 sign 后返回同一个参数对象
     */
    public static RequestParams sign(RequestParams params) {
        RequestManager.addSign(params);
        return params;
    }
}
