/*
 * Mutable carrier that moves eight string fields (appId, appKey, userId, orderID, productID,
 * extral, topUpPkg, topUpCls) as one object. Every field starts null, and the setters store values
 * as given, without checks.
 */
package com.yr.gamesdk.bean;

/**
 * 跳转充值助手时传递的数据
 */
public class JumpTopUpModel {
    private String appId;
    private String appKey;
    private String userId;
    private String orderID;
    private String productID;
    private String extral;
    /**
     * topUpPkg and topUpCls are independent fields, and this class never requires both to be set
     * together.
     */
    private String topUpPkg;
    private String topUpCls;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getExtral() {
        return extral;
    }

    public void setExtral(String extral) {
        this.extral = extral;
    }

    public String getTopUpPkg() {
        return topUpPkg;
    }

    public void setTopUpPkg(String topUpPkg) {
        this.topUpPkg = topUpPkg;
    }

    public String getTopUpCls() {
        return topUpCls;
    }

    public void setTopUpCls(String topUpCls) {
        this.topUpCls = topUpCls;
    }
}
