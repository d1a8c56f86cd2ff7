// Plain stand-in for the Facebook SDK's FacebookCallback (not the real thing), used because the
// real Facebook SDK can't be had here.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
