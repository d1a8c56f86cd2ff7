// Plain stand-in for Play Store's purchase screen (not the real Play Store), used because billing
// can't be had here. Nobody can pay: it always answers "user cancelled".
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyScreenStandIn extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 1); // BILLING_RESPONSE_RESULT_USER_CANCELED
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
