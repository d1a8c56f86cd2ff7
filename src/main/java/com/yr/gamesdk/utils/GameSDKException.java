/*
 * Checked SDK exception that is built from either a message or a cause.
 */
package com.yr.gamesdk.utils;

public class GameSDKException extends Exception {

    public GameSDKException(String message) {
        super(message);
    }

    public GameSDKException(Throwable cause) {
        super(cause);
    }
}
