/*
 * Mutable payment outcome: a GameSDKPayListener.PayStatus, an order id, a price, a currency and
 * error text. toString joins all five into one log line.
 */
package com.yr.gamesdk.bean;

import com.yr.gamesdk.imp.GameSDKPayListener;

/**
 * 支付结果
 */
public class PayResult {
    private GameSDKPayListener.PayStatus payStatus;
    /**
     * orderID and currency start as empty strings and stay non-null unless a caller sets null,
     * while payStatus and errorInfo start null.
     */
    private String orderID = "";
    private double price;
    private String currency = "";
    private String errorInfo;

    public GameSDKPayListener.PayStatus getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(GameSDKPayListener.PayStatus payStatus) {
        this.payStatus = payStatus;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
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

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // A null payStatus prints as null, and a null errorInfo prints as null inside quotes.
        return "PayResult{" +
                "payStatus=" + payStatus +
                ", orderID='" + orderID + '\'' +
                ", price=" + price +
                ", currency='" + currency + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                '}';
    }
}
