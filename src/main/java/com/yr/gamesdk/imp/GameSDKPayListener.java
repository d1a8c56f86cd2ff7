/*
 * Declares the game's payment callback and PayStatus, the two outcomes it names.
 */
package com.yr.gamesdk.imp;

import com.yr.gamesdk.bean.PayResult;

/**
 * 游戏接收支付结果
 */
public interface GameSDKPayListener {
    enum PayStatus {
        SUCCEED, FAILURE
    }

    void onPay(PayResult payResult);
}
