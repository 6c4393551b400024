/*
 * Robolectric tests that every widget provider draws from the stored snapshot. redraw writes a
 * snapshot, asks WidgetUpdater to refresh all widgets and then delivers the queued update
 * broadcasts to their providers, so views read afterwards show that snapshot. Widgets are placed
 * in the shadow AppWidgetManager with a starting layout. Their rendered views are then searched by
 * id for text, the calendar bitmap, the visibility of the lock overlay and which layout variant is
 * showing.
 */
package com.lzy.weathdeck.widget

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.lzy.weathdeck.MainActivity
import com.lzy.weathdeck.R
import com.lzy.weathdeck.app
import com.lzy.weathdeck.deliverWidgetUpdates
import com.lzy.weathdeck.widgetText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val manager = AppWidgetManager.getInstance(app)
  private val widgets = shadowOf(manager)

  private fun place(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int) = widgets.createWidget(provider, layout)

  private fun redraw(snapshot: WidgetSnapshot) {
    WidgetSnapshot.write(app, snapshot)
    WidgetUpdater.updateAllWidgets(app)
    deliverWidgetUpdates()
  }

  /**
   * The overlay's visibility is the lock state: VISIBLE for non-members, GONE for members.
   */
  private fun overlay(widgetId: Int) = widgets.getViewFor(widgetId).findViewById<View>(R.id.membership_lock_overlay)!!.visibility

  @Test
  fun eachWidgetDrawsFromStoredSnapshotLockedForNonMembers() {
    val home = place(HomeWidgetProvider::class.java, R.layout.widget_home_small)
    val countdown = place(CountdownWidgetProvider::class.java, R.layout.widget_countdown_small)
    val expense = place(ExpenseWidgetProvider::class.java, R.layout.widget_expense_small)
    val milestone = place(MilestoneWidgetProvider::class.java, R.layout.widget_milestone_small)
    val calendar = place(WorkdayCalendarWidgetProvider::class.java, R.layout.widget_workday_calendar_large)
    // One snapshot drives all five widgets; the calendar's JSON cannot be parsed, so it draws the
    // sample month and still produces a bitmap.
    redraw(WidgetSnapshot(todayDisplayEarnings = 8.25, countdownLabel = "距离下班还有", countdownSeconds = 3725, currencySymbol = "¥", monthlyExpense = 300.0, todayExpense = 12.0, workdayCalendarJson = "not json"))

    assertEquals("8.25", widgetText(home, R.id.home_earnings))
    // 3725 s splits into 01 h, 02 min and 05 s tiles.
    assertEquals(listOf("01", "02", "05"), listOf(R.id.tile_hours, R.id.tile_minutes, R.id.tile_seconds).map { widgetText(countdown, it) })
    assertEquals("¥300.00", widgetText(expense, R.id.expense_monthly_value))
    assertEquals("¥12.00", widgetText(expense, R.id.expense_today_value))
    // No pay day is set, so the first milestone reads Not set.
    assertEquals("Not set", widgetText(milestone, R.id.milestone_value_1))
    assertNotNull((widgets.getViewFor(calendar).findViewById<ImageView>(R.id.workday_calendar_image)!!.drawable as BitmapDrawable).bitmap)
    listOf(home, countdown, expense, milestone, calendar).forEach { assertEquals(View.VISIBLE, overlay(it)) }

    redraw(WidgetSnapshot(membershipActive = true, incomePrivacyMode = true, currencySymbol = "¥"))
    listOf(home, countdown, expense, milestone, calendar).forEach { assertEquals(View.GONE, overlay(it)) }
    // With privacy mode on, the amount is masked but the expense widget keeps its currency symbol,
    // while the home figure shows the mask alone.
    assertEquals("¥••••", widgetText(expense, R.id.expense_monthly_value))
    assertEquals("••••", widgetText(home, R.id.home_earnings))
  }

  @Test
  fun tapOpensTheApp() {
    val countdown = place(CountdownWidgetProvider::class.java, R.layout.widget_countdown_small)
    // Clicking the root fires the PendingIntent, which launches MainActivity.
    widgets.getViewFor(countdown).findViewById<View>(R.id.widget_root)!!.performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test
  fun homeLayoutFollowsWidgetSize() {
    val home = place(HomeWidgetProvider::class.java, R.layout.widget_home_small)
    val large = place(HomeLargeWidgetProvider::class.java, R.layout.widget_home_large)
    // Sets the minimum width and height options that each provider reads when choosing a layout.
    fun size(id: Int, width: Int, height: Int) = manager.updateAppWidgetOptions(
      id,
      Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
      },
    )
    size(large, 250, 250)
    // The small home widget at 250 × 150 shows the rate but not the metric row, while the large
    // one at 250 × 250 shows the metric.
    size(home, 250, 150)
    redraw(WidgetSnapshot(homeMetric1Value = "¥42"))
    assertEquals("¥42", widgetText(large, R.id.home_metric_1_value))
    assertNotNull(widgets.getViewFor(home).findViewById(R.id.home_rate))
    assertNull(widgets.getViewFor(home).findViewById(R.id.home_metric_1_value))
    size(home, 180, 300)
    redraw(WidgetSnapshot())
    // Changing to 180 × 300 swaps the small widget to a layout without the rate view.
    assertNull(widgets.getViewFor(home).findViewById(R.id.home_rate))
  }
}
