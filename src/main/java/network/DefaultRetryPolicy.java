/*
 * Retry policy for network errors. Each reported failure raises a retry counter and grows the
 * timeout, and once the counter passes the maximum, the failure is rethrown to the caller. The
 * counter and timeout belong to the instance and are never reset, so each request needs its own
 * policy object.
 */
package network;

import app.error.ErrorHandler;

import com.yr.gamesdk.utils.GameSDKException;

/**
 * 默认重试策略
 * 实现网络异常逻辑
 *
 */
public class DefaultRetryPolicy implements ErrorHandler {

    /** The current timeout in milliseconds. */
    private int currentTimeout;

    /** The current retry count. */
    private int retryCount;

    /** The maximum number of attempts. */
    private final int maxRetries;

    /** The backoff multiplier for the policy. */
    private final float growthFactor;

    /** 默认连接超时时间 */
    public static final int DEFAULT_TIMEOUT = 3000;

    /** 默认重试次数 */
    public static final int DEFAULT_MAX_RETRIES = 1;

    /** 累加因子 */
    public static final float DEFAULT_GROWTH_FACTOR = 1f;

    /**
     * 默认重试策略，默认连接超时3秒，重试一次，累加因子是1倍默认连接超时时间
     */
    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT, DEFAULT_MAX_RETRIES, DEFAULT_GROWTH_FACTOR);
    }

    /**
     * 构造函数
     * @param initialTimeout 初始连接超时时间
     * @param maxNumRetries 重试次数
     * @param growthFactor 累加因子
     */
    public DefaultRetryPolicy(int initialTimeout, int maxNumRetries, float growthFactor) {
        this.currentTimeout = initialTimeout;
        this.maxRetries = maxNumRetries;
        this.growthFactor = growthFactor;
    }

    /**
     * 获取超时时间
     * @return 超时时间
     */
    @Override
    public int getCurrentTimeout() {
        return currentTimeout;
    }

    /**
     * 获取当前重试次数
     * @return 当前重试次数
     */
    @Override
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 处理错误
     * @param error GameSDK异常对象
     * @throws GameSDKException
     */
    @Override
    public void handleError(GameSDKException error) throws GameSDKException {
        retryCount++;
        // The timeout grows by currentTimeout * growthFactor on each failure. With the defaults,
        // 3000 ms becomes 6000 and then 12000. The compound assignment narrows the float result
        // back to int.
        currentTimeout += (currentTimeout * growthFactor);

        if (!shouldRetry()) {
            throw error;
        }
    }

    /**
     * 判定是否需要重试，逻辑：当前重试次数小于等于最大重试次数
     * @return 如果需要重试，返回true; 否则返回false
     */
    protected boolean shouldRetry() {
        // The bound is inclusive. With maxRetries 1, the first error is absorbed (count 1) and the
        // second is thrown (count 2), so there is at most one retry.
        return retryCount <= maxRetries;
    }
}
