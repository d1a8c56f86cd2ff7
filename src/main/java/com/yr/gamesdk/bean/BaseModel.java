/*
 * Plain bean for status, packagename and wflag, which stay 0 or null until set through the
 * setters; no setter checks its input.
 */
package com.yr.gamesdk.bean;

/**
 * 初始化接口返回的数据
 */
public class BaseModel {
    private int status;
    private String packagename;
    private int wflag;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public int getWflag() {
        return wflag;
    }

    public void setWflag(int wflag) {
        this.wflag = wflag;
    }
}
