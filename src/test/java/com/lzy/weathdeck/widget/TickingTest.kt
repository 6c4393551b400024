/*
 * Robolectric tests of the widget ticker: the tick receiver, the alarm it reschedules and the
 * realtime service for members. Snapshots are written straight to the store with updatedAtMillis
 * set in the past, so the next tick projects them forward by that gap. Broadcasts go explicitly to
 * WidgetTickReceiver, and the main looper is idled so onReceive has run before the store and the
 * shadow AlarmManager are read. An alarm is expected only with a widget placed and a timer
 * running; the service is expected only for a member.
 */
package com.lzy.weathdeck.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import com.lzy.weathdeck.R
import com.lzy.weathdeck.app
import com.lzy.weathdeck.widgetText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TickingTest {
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * The ago parameter backdates the sync time, so it is the time that has passed before the next
   * tick projects the snapshot.
   */
  private fun countdown(seconds: Int, ago: Long = 0, member: Boolean = false) = WidgetSnapshot(
    membershipActive = member,
    countdownLabel = "距离下班还有",
    countdownSeconds = seconds,
    updatedAtMillis = System.currentTimeMillis() - ago,
  )

  /**
   * The looper must be idled after sending; otherwise the receiver has not run when the asserts
   * read the store.
   */
  private fun broadcast(action: String) {
    app.sendBroadcast(Intent(app, WidgetTickReceiver::class.java).setAction(action))
    looper.idle()
  }

  @Test
  fun tickProjectsStoresAndReschedulesWhileTimerRuns() {
    // A placed widget is needed, or the ticker schedules nothing.
    widgets.createWidget(CountdownWidgetProvider::class.java, R.layout.widget_countdown_small)
    // 30.7 s have passed on a 100 s countdown, so the tick stores 70 and schedules the next tick.
    WidgetSnapshot.write(app, countdown(100, ago = 30_700))
    broadcast(WidgetUpdater.ACTION_TICK)
    assertEquals(70, WidgetSnapshot.current(app).countdownSeconds)
    assertEquals(1, alarms.scheduledAlarms.size)

    // A 5 s countdown 10 s ago has run out, so the timer stops and no alarm is left.
    WidgetSnapshot.write(app, countdown(5, ago = 10_000))
    broadcast(WidgetUpdater.ACTION_TICK)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun timeChangeResyncsTickerFromStoredSnapshot() {
    WidgetSnapshot.write(app, countdown(100))
    // A clock change with no widget placed resyncs to nothing.
    broadcast(Intent.ACTION_TIME_CHANGED)
    assertTrue("no widget placed", alarms.scheduledAlarms.isEmpty())
    widgets.createWidget(HomeWidgetProvider::class.java, R.layout.widget_home_small)
    // Once a home widget exists, a timezone change reschedules the tick from the stored snapshot.
    broadcast(Intent.ACTION_TIMEZONE_CHANGED)
    assertEquals(1, alarms.scheduledAlarms.size)
    assertEquals("non-members get no realtime service", null, shadowOf(app).nextStartedService)
  }

  @Test
  fun membersRunningTimerStartsServiceThatRedrawsEachSecondUntilItStops() {
    val id = widgets.createWidget(CountdownWidgetProvider::class.java, R.layout.widget_countdown_small)
    val snapshot = countdown(2, ago = 1_000, member = true)
    WidgetSnapshot.write(app, snapshot)
    // syncTicker is called directly here because nothing else would start the service for this
    // snapshot.
    WidgetUpdater.syncTicker(app, snapshot)
    val started = shadowOf(app).nextStartedService
    assertEquals(WidgetRefreshService::class.java.name, started.component!!.className)

    // The service is built from the intent it was started with; it must post a foreground
    // notification before it redraws.
    val service = Robolectric.buildService(WidgetRefreshService::class.java, started).create().startCommand(0, 1).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)
    looper.idle()
    // 2 s were set 1 s ago, so the first frame shows 01 and the timer keeps running.
    assertEquals("01", widgetText(id, R.id.tile_seconds))
    assertFalse(shadowOf(service).isStoppedBySelf)
    // A second passes before the next tick.
    WidgetSnapshot.write(app, WidgetSnapshot.current(app).copy(updatedAtMillis = System.currentTimeMillis() - 1_000))
    // Advancing the looper one second runs the next redraw; the countdown reaches 00, so the
    // service stops itself.
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals("00", widgetText(id, R.id.tile_seconds))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
