/*
 * Stand-in for the uni-app WeChat callback base activity (a sign-in and payment
 * service, not rebuilt here): it starts and closes at once, as when WeChat has nothing to hand on.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
