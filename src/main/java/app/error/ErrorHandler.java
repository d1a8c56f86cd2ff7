/*
 * Contract for handling or rethrowing a GameSDKException and reporting retry count and timeout.
 */
package app.error;

import com.yr.gamesdk.utils.GameSDKException;

public interface ErrorHandler {
	public void handleError(GameSDKException ex) throws GameSDKException;
	public int getRetryCount();
	public int getCurrentTimeout();
}
