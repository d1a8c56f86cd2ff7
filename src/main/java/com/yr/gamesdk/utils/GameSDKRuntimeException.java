/*
 * Unchecked SDK exception that carries only a message; Md5Util throws it.
 */
package com.yr.gamesdk.utils;

public class GameSDKRuntimeException extends RuntimeException {

    public GameSDKRuntimeException(String message) {
        super(message);
    }
}
