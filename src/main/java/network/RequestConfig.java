package network;

import app.error.ErrorHandler;

/**
 * 请求时信息
 */
public class RequestConfig {
	/** 错误码 */
	public int errorCode;
	
	/** 连接超时时间，单位是毫秒 */
	public int connectTimeout = 0;
	
	/** 读取超时时间，单位是毫秒 */
	public int readTimeout = 0;
	
	/** 重试次数，默认是5 */
	public int maxRetries = 5;
	
	/** 是否显示Debug信息 */
	public boolean debug;
	
	/** 请求的URL */
	public String url;
	
	/** Http请求参数 */
	public Object payload;
	
	/** Http请求参数字符集 */
	public String charset = "UTF-8";
	
	/** 异常处理策略 */
	public ErrorHandler retryPolicy = new DefaultRetryPolicy();
	
	/** 请求标识 */
	public String tag;
	
	/** 是否使用缓存 */
    public Boolean useCache = null;
}
