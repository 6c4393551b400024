/*
 * Robolectric tests of the WeChat membership module on a device with no WeChat app. One module is
 * started for each test instance. Since no payment can really launch here, pending() puts a
 * RecordingPromise into the module's pendingPayment field by reflection, so the module treats a
 * payment as in flight. Responses then arrive through onResp, invalidate or WXPayEntryActivity,
 * and the promise's settled count shows how often it was answered.
 */
package com.lzy.weathdeck

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.lzy.weathdeck.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
  private val module = startedModule(WeathDeckMembershipModule::class.java)

  /** Parks a promise as a launched payment would; no WeChat app here can launch one. */
  private fun pending(): RecordingPromise =
    RecordingPromise().also { ReflectionHelpers.setField(module, "pendingPayment", it as Promise) }

  /**
   * An order map with all seven fields set to "x"; their content does not matter, since the launch
   * itself fails or is blocked.
   */
  private val order = Arguments.makeNativeMap(
    listOf("appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign").associateWith { "x" },
  )

  @Test
  fun withoutWeChatRegistrationInstallAndPaymentAnswerUnpaid() {
    // A blank app id is rejected before any registration is tried; a real-looking id resolves
    // false because no WeChat is present.
    assertEquals("WECHAT_APP_ID_MISSING", call { module.registerWeChat(" ", it) }.code)
    assertEquals(false, call { module.registerWeChat("wx-test", it) }.value)
    assertEquals(false, call(module::isWeChatInstalled).value)
    assertEquals("WECHAT_LAUNCH_FAILED", call { module.payWithWeChat(order, it) }.code)
    // A second attempt fails the same way, not with in-progress, so a failed launch does not hold
    // the pending slot.
    assertEquals("the refused payment frees its slot", "WECHAT_LAUNCH_FAILED", call { module.payWithWeChat(order, it) }.code)
  }

  @Test
  fun pendingPaymentBlocksAnotherAndSettlesOnceOnPayResponse() {
    val payment = pending()
    // While a promise is parked, a new payment is refused and the parked promise is left alone.
    assertEquals("WECHAT_PAYMENT_IN_PROGRESS", call { module.payWithWeChat(order, it) }.code)
    // A non-payment response such as an auth reply must not settle the payment.
    module.onResp(SendAuth.Resp())
    assertEquals(0, payment.settled)
    module.onResp(PayResp().apply { errCode = -2; errStr = "cancelled" })
    // Only the first pay response settles the promise; the second finds no pending payment, so
    // settled stays 1.
    module.onResp(PayResp())
    assertEquals(1, payment.settled)
    val result = payment.value as WritableMap
    assertEquals(-2, result.getInt("errCode"))
    assertEquals("cancelled", result.getString("errStr"))
  }

  @Test
  fun closingBridgeRejectsPendingPayment() {
    val payment = pending()
    // Closing the bridge rejects a payment that is still waiting, so the JS side is not left
    // hanging.
    module.invalidate()
    assertEquals("WECHAT_BRIDGE_CLOSED", payment.code)
  }

  @Test
  fun weChatsPayResultReachesPendingPaymentThroughEntryActivity() {
    val payment = pending()
    // A pay response as WeChat sends it, checksummed by the OpenSDK itself.
    val content = "weixin://pay"
    val result = Intent()
      .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
      .putExtra("_mmessage_content", content)
      .putExtra("_mmessage_sdkVersion", 1)
      .putExtra("_mmessage_appPackage", "com.tencent.mm")
      .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"))
      .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
      .putExtra("_wxapi_baseresp_errcode", 0)
    // The entry activity forwards this intent to the module in onCreate and finishes at once.
    val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, result).setup().get()
    assertTrue(activity.isFinishing)
    val paid = payment.value as WritableMap
    assertEquals(0, paid.getInt("errCode"))
    // A success reply carries errCode 0 and no error string.
    assertNull(paid.getString("errStr"))
  }
}
