/*
 * Two-level bean holding a status code and a list of DataBean entries. toString renders the list
 * through DataBean.toString, so a log line shows every entry's ID and url.
 */
package com.yr.gamesdk.bean;

import java.util.List;

/**
 * Reply of the /move request: status and the float menu entries.
 */
public class FloatBean {

    private int status;
    /**
     * Null until setData runs; getData returns this same list, not a copy.
     */
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "FloatBean{status=" + status + ", data=" + data + "}";
    }

    /**
     * One menu entry: "ID" picks the entry kind, "url" is its page path.
     */
    public static class DataBean {

        private String ID;
        private String url;

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            // A null field prints as null inside the quotes.
            return "DataBean{ID='" + ID + "', url='" + url + "'}";
        }
    }
}
