/*
 * Exposes to JavaScript a device-identity lookup and a snapshot sync that feeds the app's widgets.
 * syncSnapshot turns the loosely typed ReadableMap into a fully populated WidgetSnapshot, using
 * the opt helpers so that absent or null keys take defaults. It then stores the snapshot,
 * refreshes all widgets and passes the same snapshot to the ticker. The two live-activity methods
 * settle their promises immediately and do no other work.
 */
package com.lzy.weathdeck

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.lzy.weathdeck.widget.WidgetSnapshot
import com.lzy.weathdeck.widget.WidgetUpdater

class WeathDeckWidgetModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "WeathDeckWidgetModule"

  @ReactMethod
  fun getDeviceIdentity(promise: Promise) {
    // Resolves a map holding the manufacturer, brand and model strings from android.os.Build.
    promise.resolve(
      Arguments.createMap().apply {
        putString("manufacturer", Build.MANUFACTURER)
        putString("brand", Build.BRAND)
        putString("model", Build.MODEL)
      },
    )
  }

  @ReactMethod
  fun syncSnapshot(snapshot: ReadableMap, promise: Promise) {
    try {
      val context = reactContext.applicationContext
      // Nested maps are read only when present; a missing map leaves the fields that depend on it
      // at their defaults.
      val widgetSettings = if (snapshot.hasKey("widgetSettings")) {
        snapshot.getMap("widgetSettings")
      } else null
      val milestoneSettings = if (snapshot.hasKey("milestoneSettings")) {
        snapshot.getMap("milestoneSettings")
      } else null

      // Every field gets a value from the literal defaults when keys are missing or null. For
      // example, todayDisplayEarnings falls back to todayEarnings, which itself falls back to 0.0.
      // desktopEnabled and lockScreenEnabled default to true when widgetSettings or the key is
      // absent, and updatedAtMillis is stamped with the time of the sync.
      val next = WidgetSnapshot(
        membershipActive = snapshot.optBoolean("membershipActive", false),
        incomePrivacyMode = snapshot.optBoolean("incomePrivacyMode", false),
        todayEarnings = snapshot.optDouble("todayEarnings", 0.0),
        todayDisplayTitle = snapshot.optString("todayDisplayTitle", "今日已到账"),
        todayDisplayEarnings = snapshot.optDouble("todayDisplayEarnings", snapshot.optDouble("todayEarnings", 0.0)),
        todayExpense = snapshot.optDouble("todayExpense", 0.0),
        monthlyExpense = snapshot.optDouble("monthlyExpense", 0.0),
        hourlyRate = snapshot.optDouble("hourlyRate", 0.0),
        earningRateHourly = snapshot.optDouble("earningRateHourly", 0.0),
        workDurationSeconds = snapshot.optInt("workDurationSeconds", 0),
        overtimeDurationSeconds = snapshot.optInt("overtimeDurationSeconds", 0),
        sessionStatusText = snapshot.optString("sessionStatusText", "未同步"),
        countdownLabel = snapshot.optString("countdownLabel", "打开 App 同步"),
        countdownSeconds = snapshot.optInt("countdownSeconds", 0),
        currencySymbol = snapshot.optString("currencySymbol", "¥"),
        homeHeaderTitle = snapshot.optString("homeHeaderTitle", "上班的快乐"),
        homeStatusLabel = snapshot.optString("homeStatusLabel", "未同步"),
        homeProgressKind = snapshot.optString("homeProgressKind", "earnings"),
        homeProgressDenominator = snapshot.optDouble("homeProgressDenominator", 0.0),
        homeMetric1Label = snapshot.optString("homeMetric1Label", "时薪"),
        homeMetric1Value = snapshot.optString("homeMetric1Value", "¥0"),
        homeMetric2Label = snapshot.optString("homeMetric2Label", "日薪"),
        homeMetric2Value = snapshot.optString("homeMetric2Value", "¥0"),
        homeMetric3Label = snapshot.optString("homeMetric3Label", "本月工作日"),
        homeMetric3Value = snapshot.optString("homeMetric3Value", "0 天"),
        workdayCalendarJson = snapshot.optString("workdayCalendarJson", ""),
        desktopEnabled = widgetSettings?.optBoolean("desktopEnabled", true) ?: true,
        lockScreenEnabled = widgetSettings?.optBoolean("lockScreenEnabled", true) ?: true,
        updatedAtMillis = System.currentTimeMillis(),
        payDay = if (milestoneSettings?.hasKey("payDay") == true && !milestoneSettings.isNull("payDay")) {
          // Values below 1 become null, so a payDay of 0 or -3 is stored as no pay day while 15
          // stays 15.
          milestoneSettings.getInt("payDay").takeIf { it >= 1 }
        } else null,
        careerStartDate = if (milestoneSettings?.hasKey("careerStartDate") == true && !milestoneSettings.isNull("careerStartDate")) {
          // Date strings are passed through as given; no format check happens here.
          milestoneSettings.getString("careerStartDate")
        } else null,
        retirementDate = if (milestoneSettings?.hasKey("retirementDate") == true && !milestoneSettings.isNull("retirementDate")) {
          milestoneSettings.getString("retirementDate")
        } else null,
      )
      // The snapshot is written first; then the widgets are redrawn and the ticker receives the
      // same snapshot object directly.
      WidgetSnapshot.write(context, next)
      WidgetUpdater.updateAllWidgets(context)
      WidgetUpdater.syncTicker(context, next)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("WIDGET_SYNC_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun syncLiveActivity(snapshot: ReadableMap, promise: Promise) {
    // Resolves false at once; no live activity is created here.
    promise.resolve(false)
  }

  @ReactMethod
  fun endLiveActivity(promise: Promise) {
    // Resolves true without doing any work.
    promise.resolve(true)
  }
}

/*
 * Null-tolerant getters for ReadableMap. Each returns the fallback when the key is absent or
 * explicitly null, so optInt("n", 5) on a map holding "n" as null gives 5.
 */
internal fun ReadableMap.optDouble(key: String, fallback: Double): Double {
  return if (hasKey(key) && !isNull(key)) getDouble(key) else fallback
}

internal fun ReadableMap.optInt(key: String, fallback: Int): Int {
  return if (hasKey(key) && !isNull(key)) getInt(key) else fallback
}

internal fun ReadableMap.optString(key: String, fallback: String): String {
  // getString can still return null, so the fallback is applied a second time.
  return if (hasKey(key) && !isNull(key)) getString(key) ?: fallback else fallback
}

internal fun ReadableMap.optBoolean(key: String, fallback: Boolean): Boolean {
  return if (hasKey(key) && !isNull(key)) getBoolean(key) else fallback
}
