/*
 * Mutable record of one order. It holds googlePayOrderID, orderDataJson kept as an unparsed
 * string, a double price, currency and a long createTime, all null or 0 until set.
 */
package com.yr.gamesdk.bean;

/**
 * 服务器未接收的订单，用于补单
 */
public class OrderJson {
    private String googlePayOrderID;
    private String orderDataJson;
    /**
     * A double, so amounts are binary floating-point values and can carry rounding.
     */
    private double price;
    private String currency;
    /**
     * The unit is not fixed by this class; 0 means it was never set.
     */
    private long createTime;

    public String getGooglePayOrderID() {
        return googlePayOrderID;
    }

    public void setGooglePayOrderID(String googlePayOrderID) {
        this.googlePayOrderID = googlePayOrderID;
    }

    public String getOrderDataJson() {
        return orderDataJson;
    }

    public void setOrderDataJson(String orderDataJson) {
        this.orderDataJson = orderDataJson;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
