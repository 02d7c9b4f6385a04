/*
 * Empty subclass; all payment callback behaviour comes from AbsWXPayCallbackActivity.
 */
package com.zalvitra.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
