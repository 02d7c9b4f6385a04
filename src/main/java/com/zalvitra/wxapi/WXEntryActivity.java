/*
 * Empty subclass; all WeChat callback behaviour comes from AbsWXCallbackActivity.
 */
package com.zalvitra.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
