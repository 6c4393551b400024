/*
 * Robolectric tests of the app's startup and of the widget bridge module. Each test starts
 * MainActivity so that the manifest's MainApplication builds its React host. The test then checks
 * the activity and the host, or takes a native module from the live React context through
 * startedModule. Promises are caught with call, so a resolve is read from value and a reject from
 * code. Widget checks first place a widget in the shadow AppWidgetManager, then run
 * deliverWidgetUpdates so the redraw reaches its provider before the view text is read.
 */
package com.lzy.weathdeck

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.lzy.weathdeck.widget.HomeWidgetProvider
import com.lzy.weathdeck.widget.WidgetSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
  @Test
  fun appStartsHostWithBothModulesAndBackFinishesOnNewerAndroid() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (app as ReactApplication).reactNativeHost
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("main", host.mainComponentName)
    // The context exists only once setup() has started the host, so the !! holds after the
    // buildActivity above.
    val context = host.currentReactContext!!
    assertTrue(context.getNativeModule("WeathDeckWidgetModule") is WeathDeckWidgetModule)
    assertTrue(context.getNativeModule("WeathDeckMembershipModule") is WeathDeckMembershipModule)
    // On the SDK level that Robolectric runs by default, back finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnApi30SendsTaskBackInsteadOfFinishing() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is changed only for the call, and the finally block restores it so that later tests
    // see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertFalse(activity.isFinishing)
  }

  @Test
  fun deviceIdentityDescribesThisDevice() {
    val result = call(startedModule(WeathDeckWidgetModule::class.java)::getDeviceIdentity).value as ReadableMap
    assertEquals(Build.MANUFACTURER, result.getString("manufacturer"))
    assertEquals(Build.BRAND, result.getString("brand"))
    assertEquals(Build.MODEL, result.getString("model"))
  }

  @Test
  fun syncSnapshotStoresDefaultsRedrawsWidgetsAndSyncsTicker() {
    val module = startedModule(WeathDeckWidgetModule::class.java)
    val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HomeWidgetProvider::class.java, R.layout.widget_home_small)
    // A running session whose settings omit the lock-screen flag and the display title, so the
    // asserts below check the defaults filled in on sync; pay day 0 is sent to see it dropped.
    val running = Arguments.makeNativeMap(
      mapOf(
        "todayEarnings" to 12.5,
        "sessionStatusText" to "搞钱中",
        "countdownLabel" to "距离下班还有",
        "countdownSeconds" to 600,
        "widgetSettings" to mapOf("desktopEnabled" to false),
        "milestoneSettings" to mapOf("payDay" to 0, "careerStartDate" to "2020-01-01"),
      ),
    )
    assertEquals(true, call { module.syncSnapshot(running, it) }.value)
    // Without this, the update broadcast is only queued and the widget text below would still be
    // empty.
    deliverWidgetUpdates()

    val stored = WidgetSnapshot.current(app)
    assertEquals(12.5, stored.todayDisplayEarnings, 0.0)
    assertEquals("今日已到账", stored.todayDisplayTitle)
    assertFalse(stored.desktopEnabled)
    assertTrue(stored.lockScreenEnabled)
    // A pay day of 0 is stored as null, not as day 0.
    assertNull(stored.payDay)
    assertEquals("2020-01-01", stored.careerStartDate)
    assertTrue(stored.updatedAtMillis > 0)
    assertEquals("12.50", widgetText(widgetId, R.id.home_earnings))
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // One alarm is scheduled for the running countdown; the caller is not a member, so no realtime
    // service starts.
    assertEquals(1, alarms.scheduledAlarms.size)
    assertNull("no realtime service for a non-member", shadowOf(app).nextStartedService)

    // A status with no countdown stops the timer, so syncing it cancels the alarm scheduled above.
    call { module.syncSnapshot(Arguments.makeNativeMap(mapOf("sessionStatusText" to "已收工")), it) }
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun syncSnapshotRejectsMalformedValues() {
    val module = startedModule(WeathDeckWidgetModule::class.java)
    // A string where a number is expected makes syncSnapshot reject instead of storing a partial
    // snapshot.
    val result = call { module.syncSnapshot(Arguments.makeNativeMap(mapOf("todayEarnings" to "lots")), it) }
    assertEquals("WIDGET_SYNC_ERROR", result.code)
  }

  @Test
  fun liveActivitiesSettleAtOnce() {
    val module = startedModule(WeathDeckWidgetModule::class.java)
    // syncLiveActivity resolves false and endLiveActivity resolves true, and neither waits on
    // anything.
    assertEquals(false, call { module.syncLiveActivity(Arguments.createMap(), it) }.value)
    assertEquals(true, call(module::endLiveActivity).value)
  }
}
