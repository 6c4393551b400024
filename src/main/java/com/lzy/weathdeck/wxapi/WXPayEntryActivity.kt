/*
 * Receives WeChat's payment result and hands the intent to WeathDeckMembershipModule, then
 * finishes.
 */
package com.lzy.weathdeck.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lzy.weathdeck.WeathDeckMembershipModule

class WXPayEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WeathDeckMembershipModule.handleWeChatIntent(intent)
    finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    WeathDeckMembershipModule.handleWeChatIntent(intent)
    finish()
  }
}
