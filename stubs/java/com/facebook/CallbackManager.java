// Plain stand-in for the Facebook SDK's CallbackManager (not the real thing), used because the
// real Facebook SDK can't be had here.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.RequestCodeCallbacks;

/**
 * Hands activity results to the callbacks registered for their request codes.
 */
public interface CallbackManager {

    /**
     * Returns true when a callback was registered for requestCode and took the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new RequestCodeCallbacks();
        }
    }
}
