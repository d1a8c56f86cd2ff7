/*
 * Process-wide single holder of one GameSDKConfig.ActivityResultType. getInstance creates the
 * instance lazily under a class lock, and payType is null until set, with the last setPayType call
 * winning.
 */
package com.yr.gamesdk.config;

/**
 * 记录当前等待 onActivityResult 的是哪种操作
 */
public class SuperTool {
    private static SuperTool instance;
    private GameSDKConfig.ActivityResultType payType;

    public static SuperTool getInstance() {
        if (instance == null) {
            synchronized (SuperTool.class) {
                if (instance == null) {
                    instance = new SuperTool();
                }
            }
        }
        return instance;
    }

    public GameSDKConfig.ActivityResultType getPayType() {
        return payType;
    }

    public void setPayType(GameSDKConfig.ActivityResultType payType) {
        this.payType = payType;
    }
}
