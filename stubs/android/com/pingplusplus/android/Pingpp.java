/*
 * Stand-in for the Ping++ payment library (a billing service, not rebuilt). It takes no payment:
 * every charge is answered as unpaid.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public final class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 1010;

    /**
     * The charge is not paid; the user is told so.
     */
    public static void createPayment(Activity activity, String charge) {
        Log.i("Pingpp", "unpaid: " + charge);
        Toast.makeText(activity, "支付未完成", Toast.LENGTH_SHORT).show();
    }
}
