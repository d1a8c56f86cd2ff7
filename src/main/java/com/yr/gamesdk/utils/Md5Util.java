/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters.
 */
package com.yr.gamesdk.utils;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * 小写十六进制的 MD5
     */
    public static String md5(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into a value from 0 to 255, and %02x pads it to
                // two digits, so -1 gives "ff" and 5 gives "05".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a null source (through NullPointerException), leaves as
            // GameSDKRuntimeException with the caught message.
            throw new GameSDKRuntimeException(e.getMessage());
        }
    }
}
