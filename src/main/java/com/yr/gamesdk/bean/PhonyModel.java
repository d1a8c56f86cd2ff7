/*
 * Collects device, SIM, network and build details as one mutable bean with a getter and setter per
 * field. Only getImeiCode alters a value on the way out, turning null or empty into an empty
 * string; every other getter returns the stored value as is. toString lists all fields in one
 * line.
 */
package com.yr.gamesdk.bean;

import android.text.TextUtils;

/**
 * 手机设备信息相关的参数
 */
public class PhonyModel {
    //SDKVersion
    private String apiVersion;
    //SDK版本
    private String sdkVersion;
    //手机主机型号
    private String mobileModel;
    //手机主机品牌
    private String mobileBrand;
    //手机供应商
    private String serviceProvider;
    //手机屏幕分辨率
    private String mobileDisplay;
    //对外生产商
    private String manufacturer;
    //SIM序列号
    private String SIMSerialNumber;
    //手机制式
    private String phoneType;
    //IMEI
    private String imeiCode;
    //IMSI
    private String imsiCode;
    //硬件型号
    private String hardwareCode;
    //硬件设备名称
    private String hardwareName;
    //基板名称
    private String board;
    //系统时间
    private Long systemTime;
    //系统语言
    private String systemLanguage;
    //语音信箱号码
    private String voiceMailNumber;
    //手机号
    private String line1Number;
    //是否使用VPN/代理
    private boolean hasUsingVPN;
    //当前运营商所在国家代码
    private String networkCountryIso;
    //SIM卡状态
    private int simState;
    //基带版本
    private String RadioVersion;
    //构建主机
    private String host;
    //当前构建版本
    private String revisionList;
    //当前构建类型
    private String buliderType;
    //Android用户
    private String mobileUser;
    //摄像头数量
    private int camerasNumber;
    //前置摄像头像素
    private String frontPixel;
    //后置摄像头像素
    private String rearPixel;
    //和设置相关
    private String orderSet;
    //和设置相关
    private String orderSetTwo;
    /**
     * Like the other string fields it starts as null, and toString prints it as 'null' until it is
     * set.
     */
    private String displayParameter;
    /**
     * A plain int, so it reads 0 until setActionState is called; toString prints it without
     * quotes.
     */
    private int actionState;
    //当前是否走2G,3G,4G
    private int networkType;
    //当前是否漫游
    private boolean roaming;

    /**
     * Returns 0 when never set, since networkType is a primitive int with no initial value.
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * Stores any int without a range check.
     */
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getActionState() {
        return actionState;
    }

    public void setActionState(int actionState) {
        this.actionState = actionState;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getMobileModel() {
        return mobileModel;
    }

    public void setMobileModel(String mobileModel) {
        this.mobileModel = mobileModel;
    }

    public String getMobileBrand() {
        return mobileBrand;
    }

    public void setMobileBrand(String mobileBrand) {
        this.mobileBrand = mobileBrand;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getMobileDisplay() {
        return mobileDisplay;
    }

    public void setMobileDisplay(String mobileDisplay) {
        this.mobileDisplay = mobileDisplay;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * The field name starts with capitals, so its getter and setter keep the same SIMSerialNumber
     * spelling.
     */
    public String getSIMSerialNumber() {
        return SIMSerialNumber;
    }

    public void setSIMSerialNumber(String SIMSerialNumber) {
        this.SIMSerialNumber = SIMSerialNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    /**
     * TextUtils.isEmpty treats both null and the empty string as empty, so callers always get a
     * non-null string here; any non-empty value is returned unchanged.
     */
    public String getImeiCode() {
        return TextUtils.isEmpty(imeiCode)?"":imeiCode;
    }

    /**
     * Stores the argument unchanged, including null; the empty-string substitution happens only on
     * reading.
     */
    public void setImeiCode(String imeiCode) {
        this.imeiCode = imeiCode;
    }

    /**
     * Unlike getImeiCode this returns the stored value as is, so callers must handle null
     * themselves.
     */
    public String getImsiCode() {
        return imsiCode;
    }

    public void setImsiCode(String imsiCode) {
        this.imsiCode = imsiCode;
    }

    public String getHardwareCode() {
        return hardwareCode;
    }

    public void setHardwareCode(String hardwareCode) {
        this.hardwareCode = hardwareCode;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    /**
     * Returns a boxed Long that stays null until set, so unboxing it into a long before
     * setSystemTime has been called throws NullPointerException.
     */
    public Long getSystemTime() {
        return systemTime;
    }

    /**
     * Accepts null, which clears the stored time.
     */
    public void setSystemTime(Long systemTime) {
        this.systemTime = systemTime;
    }

    public String getSystemLanguage() {
        return systemLanguage;
    }

    public void setSystemLanguage(String systemLanguage) {
        this.systemLanguage = systemLanguage;
    }

    public String getVoiceMailNumber() {
        return voiceMailNumber;
    }

    public void setVoiceMailNumber(String voiceMailNumber) {
        this.voiceMailNumber = voiceMailNumber;
    }

    public String getLine1Number() {
        return line1Number;
    }

    public void setLine1Number(String line1Number) {
        this.line1Number = line1Number;
    }

    /**
     * Reads false until set, since a boolean field defaults to false.
     */
    public boolean isHasUsingVPN() {
        return hasUsingVPN;
    }

    public void setHasUsingVPN(boolean hasUsingVPN) {
        this.hasUsingVPN = hasUsingVPN;
    }

    public String getNetworkCountryIso() {
        return networkCountryIso;
    }

    public void setNetworkCountryIso(String networkCountryIso) {
        this.networkCountryIso = networkCountryIso;
    }

    /**
     * Defaults to 0 until set; the value is stored as given with no range check.
     */
    public int getSimState() {
        return simState;
    }

    public void setSimState(int simState) {
        this.simState = simState;
    }

    public String getRadioVersion() {
        return RadioVersion;
    }

    /**
     * Writes the field RadioVersion, whose capitalised name differs from the parameter, so no this
     * qualifier is needed.
     */
    public void setRadioVersion(String radioVersion) {
        RadioVersion = radioVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRevisionList() {
        return revisionList;
    }

    public void setRevisionList(String revisionList) {
        this.revisionList = revisionList;
    }

    /**
     * The spelling buliderType is used in the field, getter, setter and toString alike, so a
     * rename must change all four together.
     */
    public String getBuliderType() {
        return buliderType;
    }

    public void setBuliderType(String buliderType) {
        this.buliderType = buliderType;
    }

    public String getMobileUser() {
        return mobileUser;
    }

    public void setMobileUser(String mobileUser) {
        this.mobileUser = mobileUser;
    }

    /**
     * Starts at 0, so a model that never had setCamerasNumber called reports 0.
     */
    public int getCamerasNumber() {
        return camerasNumber;
    }

    /**
     * Stores any int, including negative values, without checking.
     */
    public void setCamerasNumber(int camerasNumber) {
        this.camerasNumber = camerasNumber;
    }

    public String getFrontPixel() {
        return frontPixel;
    }

    public void setFrontPixel(String frontPixel) {
        this.frontPixel = frontPixel;
    }

    public String getRearPixel() {
        return rearPixel;
    }

    public void setRearPixel(String rearPixel) {
        this.rearPixel = rearPixel;
    }

    public String getOrderSet() {
        return orderSet;
    }

    public void setOrderSet(String orderSet) {
        this.orderSet = orderSet;
    }

    public String getOrderSetTwo() {
        return orderSetTwo;
    }

    public void setOrderSetTwo(String orderSetTwo) {
        this.orderSetTwo = orderSetTwo;
    }

    public String getDisplayParameter() {
        return displayParameter;
    }

    public void setDisplayParameter(String displayParameter) {
        this.displayParameter = displayParameter;
    }

    /**
     * Defaults to false until setRoaming is called.
     */
    public boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * Overrides Object.toString, so string concatenation and logging of a PhonyModel use this
     * output.
     */
    @Override
    public String toString() {
        // Builds one line naming every field; strings are quoted and print as 'null' when unset,
        // while numbers, booleans and systemTime appear bare. imeiCode is read from the field, so
        // it can show 'null' even though getImeiCode returns an empty string.
        return "PhonyModel{" +
                "apiVersion='" + apiVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", mobileModel='" + mobileModel + '\'' +
                ", mobileBrand='" + mobileBrand + '\'' +
                ", serviceProvider='" + serviceProvider + '\'' +
                ", mobileDisplay='" + mobileDisplay + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", SIMSerialNumber='" + SIMSerialNumber + '\'' +
                ", phoneType='" + phoneType + '\'' +
                ", imeiCode='" + imeiCode + '\'' +
                ", imsiCode='" + imsiCode + '\'' +
                ", hardwareCode='" + hardwareCode + '\'' +
                ", hardwareName='" + hardwareName + '\'' +
                ", board='" + board + '\'' +
                ", systemTime=" + systemTime +
                ", systemLanguage='" + systemLanguage + '\'' +
                ", voiceMailNumber='" + voiceMailNumber + '\'' +
                ", line1Number='" + line1Number + '\'' +
                ", hasUsingVPN=" + hasUsingVPN +
                ", networkCountryIso='" + networkCountryIso + '\'' +
                ", simState=" + simState +
                ", RadioVersion='" + RadioVersion + '\'' +
                ", host='" + host + '\'' +
                ", revisionList='" + revisionList + '\'' +
                ", buliderType='" + buliderType + '\'' +
                ", mobileUser='" + mobileUser + '\'' +
                ", camerasNumber=" + camerasNumber +
                ", frontPixel='" + frontPixel + '\'' +
                ", rearPixel='" + rearPixel + '\'' +
                ", orderSet='" + orderSet + '\'' +
                ", orderSetTwo='" + orderSetTwo + '\'' +
                ", displayParameter='" + displayParameter + '\'' +
                ", actionState=" + actionState +
                ", networkType=" + networkType +
                ", roaming=" + roaming +
                '}';
    }
}
