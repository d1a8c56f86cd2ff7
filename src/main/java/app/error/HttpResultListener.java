/*
 * Single-method callback through which an HTTP request reports its outcome.
 */
package app.error;

/**
 * 请求结果：成功时 result 为响应内容，失败时 result 为 null，errorNo 和 errorMsg 说明原因
 */
public interface HttpResultListener {
    void onHttpResult(String result, int errorNo, String[] keys, String errorMsg);
}
