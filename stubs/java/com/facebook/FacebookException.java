// Plain stand-in for the Facebook SDK's FacebookException (not the real thing), used because the
// real Facebook SDK can't be had here.
package com.facebook;

/**
 * Unchecked error of the Facebook stand-in.
 */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Has only a message constructor, unlike Facebook's.
     */
    public FacebookException(String message) {
        super(message);
    }
}
