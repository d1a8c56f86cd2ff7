// Plain stand-in for the Facebook SDK's login activity (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by LoginManager.logInWithReadPermissions. No real sign-in exists here, so it answers
 * RESULT_CANCELED at once.
 */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
