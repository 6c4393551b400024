/*
 * Bridges JavaScript to the WeChat SDK for registration, install checks and payment. Each new
 * instance stores itself in the companion's instance field, so intents delivered outside React
 * reach it through the static handleWeChatIntent, which hands them to the SDK with this module as
 * event handler. A payment parks its promise in pendingPayment, onResp later settles it through
 * resolvePayment, and invalidate rejects it if the bridge closes first. The IWXAPI is created
 * lazily by whichever method needs it first.
 */
package com.lzy.weathdeck

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WeathDeckMembershipModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), IWXAPIEventHandler {
  private var api: IWXAPI? = null
  private var registeredAppId = "YOUR_WECHAT_APP_ID"
  /**
   * Holds at most one unsettled payment promise; while it is non-null, new payment requests are
   * rejected.
   */
  private var pendingPayment: Promise? = null

  init {
    instance = this
  }

  override fun getName(): String = "WeathDeckMembershipModule"

  @ReactMethod
  fun registerWeChat(appId: String, promise: Promise) {
    if (appId.isBlank()) {
      promise.reject("WECHAT_APP_ID_MISSING", "The WeChat App ID is missing.")
      return
    }
    registeredAppId = appId
    api = WXAPIFactory.createWXAPI(reactContext, appId, true)
    // Resolves true only when registerApp returns true; a failed registration resolves false
    // instead of rejecting.
    promise.resolve(api?.registerApp(appId) == true)
  }

  @ReactMethod
  fun isWeChatInstalled(promise: Promise) {
    val service = api ?: WXAPIFactory.createWXAPI(reactContext, registeredAppId, true).also {
      api = it
    }
    promise.resolve(service.isWXAppInstalled)
  }

  @ReactMethod
  fun payWithWeChat(parameters: ReadableMap, promise: Promise) {
    if (pendingPayment != null) {
      promise.reject(
        "WECHAT_PAYMENT_IN_PROGRESS",
        "Another WeChat payment is already in progress.",
      )
      return
    }

    val service = api ?: WXAPIFactory.createWXAPI(reactContext, registeredAppId, true).also {
      api = it
    }
    val request = PayReq().apply {
      appId = parameters.getString("appId")
      partnerId = parameters.getString("partnerId")
      prepayId = parameters.getString("prepayId")
      nonceStr = parameters.getString("nonceStr")
      timeStamp = parameters.getString("timeStamp")
      packageValue = parameters.getString("packageValue")
      sign = parameters.getString("sign")
    }

    // Stored before sending; if sendReq returns false it is cleared and rejected, so only a
    // launched request keeps the slot.
    pendingPayment = promise
    if (!service.sendReq(request)) {
      pendingPayment = null
      promise.reject("WECHAT_LAUNCH_FAILED", "WeChat rejected the payment request.")
    }
  }

  override fun onReq(request: BaseReq?) = Unit

  override fun onResp(response: BaseResp?) {
    // Only pay responses settle the promise; null and other response types are ignored.
    if (response == null || response.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
    resolvePayment(response.errCode, response.errStr)
  }

  private fun handleWeChatIntent(intent: Intent?): Boolean {
    if (intent == null) return false
    val service = api ?: WXAPIFactory.createWXAPI(reactContext, registeredAppId, true).also {
      api = it
      // Unlike the other lazy paths, this one also registers the app ID before the intent is
      // handled.
      it.registerApp(registeredAppId)
    }
    return service.handleIntent(intent, this)
  }

  private fun resolvePayment(errCode: Int, errStr: String?) {
    // Returns when nothing is pending, so a duplicate or late response is dropped; clearing before
    // resolving lets each promise settle once.
    val promise = pendingPayment ?: return
    pendingPayment = null
    promise.resolve(
      Arguments.createMap().apply {
        putInt("errCode", errCode)
        putString("errStr", errStr)
      },
    )
  }

  override fun invalidate() {
    pendingPayment?.reject("WECHAT_BRIDGE_CLOSED", "The payment bridge was closed.")
    pendingPayment = null
    // Cleared only if it still points here, so a newer module created meanwhile stays reachable.
    if (instance === this) {
      instance = null
    }
    super.invalidate()
  }

  companion object {
    @Volatile
    private var instance: WeathDeckMembershipModule? = null

    fun handleWeChatIntent(intent: Intent?): Boolean {
      val current = instance ?: return false
      return current.handleWeChatIntent(intent)
    }
  }
}
