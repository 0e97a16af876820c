/*
 * Adds nothing; all behaviour comes from the library's WeChat callback activity.
 */
package com.dorranix.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
