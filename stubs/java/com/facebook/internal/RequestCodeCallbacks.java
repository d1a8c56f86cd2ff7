// Plain stand-in keeping the Facebook SDK's result callbacks by request code (not the real
// thing), used because the real Facebook SDK can't be had here.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class RequestCodeCallbacks implements CallbackManager {

    /**
     * Receives the result for one request code.
     */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        // Unlike the SDK's CallbackManagerImpl, there is no fallback to statically registered
        // callbacks for unknown request codes.
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
