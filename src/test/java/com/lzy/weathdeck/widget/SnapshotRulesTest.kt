/*
 * Unit tests of the rules around WidgetSnapshot: stored defaults, time projection of running
 * timers, home progress, formatters, locale text, milestones and the workday calendar payload.
 * Most cases build a snapshot directly and call one function, so each expected value can be traced
 * by hand. The work helper builds a session earning 36 per hour, stamped at start, which keeps the
 * sums easy: every 100 seconds adds 1.0. Locale checks assume US as the default locale and restore
 * it after switching to Simplified Chinese.
 */
package com.lzy.weathdeck.widget

import com.lzy.weathdeck.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SnapshotRulesTest {
  /**
   * Any nonzero sync time will do; an updatedAtMillis of 0 means never synced, and projection
   * leaves such a snapshot as it is.
   */
  private val start = 1_000_000L

  private fun work(status: String, label: String, countdown: Int) = WidgetSnapshot(
    sessionStatusText = status,
    countdownLabel = label,
    countdownSeconds = countdown,
    earningRateHourly = 36.0,
    updatedAtMillis = start,
  )

  @Test
  fun storeReadsDefaultsBeforeAnyWriteAndDropsPayDayBelowOne() {
    // Before any write, the store returns a snapshot equal to a default-constructed one.
    assertEquals(WidgetSnapshot(), WidgetSnapshot.current(app))
    WidgetSnapshot.write(app, WidgetSnapshot(payDay = 15, updatedAtMillis = start))
    assertEquals(15, WidgetSnapshot.current(app).payDay)
    // Writing null afterwards clears the stored 15 instead of keeping it.
    WidgetSnapshot.write(app, WidgetSnapshot(payDay = null, updatedAtMillis = start))
    assertNull(WidgetSnapshot.current(app).payDay)
  }

  @Test
  fun projectionMovesOnlyRunningTimers() {
    val idle = WidgetSnapshot(countdownSeconds = 50, updatedAtMillis = start)
    // There is no label, so nothing is running, and projection returns the very same instance
    // (assertSame), not a copy.
    assertSame(idle, idle.projectedTo(start + 10_000))
    val unsynced = work("搞钱中", "距离下班还有", 600).copy(updatedAtMillis = 0)
    assertSame(unsynced, unsynced.projectedTo(start))

    val countdownOnly = WidgetSnapshot(countdownLabel = "距离发薪", countdownSeconds = 100, updatedAtMillis = start)
    // 30.7 s elapsed counts as 30 whole seconds, so 100 − 30 = 70.
    assertEquals(70, countdownOnly.projectedTo(start + 30_700).countdownSeconds)
    assertEquals("a clock set back rewinds nothing", 100, countdownOnly.projectedTo(start - 5_000).countdownSeconds)

    // 100 s at 36 per hour earns 36 × 100 / 3600 = 1.0, adds 100 s of work and leaves 600 − 100 =
    // 500 on the countdown; the stamp moves forward, so the next projection starts from here.
    val working = work("搞钱中", "距离下班还有", 600).projectedTo(start + 100_000)
    assertEquals(1.0, working.todayEarnings, 1e-9)
    assertEquals(1.0, working.todayDisplayEarnings, 1e-9)
    assertEquals(100, working.workDurationSeconds)
    assertEquals(0, working.overtimeDurationSeconds)
    assertEquals(500, working.countdownSeconds)
    assertEquals(start + 100_000, working.updatedAtMillis)

    // With the overtime status and label the counter counts up, 60 + 100 = 160, and the 100 s go
    // into both overtime and work time.
    val overtime = work("加班中", "已加班时长", 60).projectedTo(start + 100_000)
    assertEquals(160, overtime.countdownSeconds)
    assertEquals(100, overtime.overtimeDurationSeconds)
    assertEquals(100, overtime.workDurationSeconds)
  }

  @Test
  fun workSessionStopsItselfWhenCountdownToClosingRunsOut() {
    // 900 s pass but only 600 s remained, so work stops at 600 s and earns 36 × 600 / 3600 = 6.0;
    // the other 300 s earn nothing.
    val stopped = work("搞钱中", "距离下班还有", 600).projectedTo(start + 900_000)
    assertEquals(6.0, stopped.todayEarnings, 1e-9)
    assertEquals(600, stopped.workDurationSeconds)
    assertEquals(0, stopped.countdownSeconds)
    assertEquals("已收工", stopped.sessionStatusText)
    assertEquals("今日已收工", stopped.countdownLabel)
    assertEquals(0.0, stopped.earningRateHourly, 0.0)
    assertFalse(stopped.isWidgetTimerRunning)
    // Once stopped the timer is no longer running, so a later projection returns the same
    // instance.
    assertSame(stopped, stopped.projectedTo(start + 2_000_000))
  }

  @Test
  fun homeProgressUsesKindAndClampsToTarget() {
    // For the hours kind, 5400 s is 1.5 h, and 1.5 over a target of 3.0 gives 0.5.
    assertEquals(0.5, WidgetSnapshot(homeProgressKind = "hours", workDurationSeconds = 5400, homeProgressDenominator = 3.0).homeProgress, 1e-9)
    assertEquals(0.25, WidgetSnapshot(homeProgressKind = "overtime", overtimeDurationSeconds = 900, homeProgressDenominator = 3600.0).homeProgress, 1e-9)
    // The default kind uses earnings: 500 / 100 = 5, which is clamped to 1.0; with no denominator
    // set, progress is 0.0.
    assertEquals(1.0, WidgetSnapshot(todayEarnings = 500.0, homeProgressDenominator = 100.0).homeProgress, 0.0)
    assertEquals(0.0, WidgetSnapshot(todayEarnings = 500.0).homeProgress, 0.0)
  }

  @Test
  fun formattersMaskRoundAndClamp() {
    assertEquals("12.35", weathDeckMoney(12.345))
    assertEquals("••••", weathDeckMoney(12.0, privacyMode = true))
    // 12 345 → 1.2w, exactly 10 000 → 1w with no .0, 1 500 → 1.5k, and 999.6 rounds to 1000
    // without a suffix.
    assertEquals(listOf("1.2w", "1w", "1.5k", "1000", "42"), listOf(12_345.0, 10_000.0, 1_500.0, 999.6, 42.0).map { weathDeckCompactMoney(it) })
    assertEquals("••••", weathDeckCompactMoney(12_345.0, privacyMode = true))
    // 3725 s is 1 h 2 min 5 s; a negative duration shows as zero.
    assertEquals("01:02:05", weathDeckDuration(3725))
    assertEquals("00:00:00", weathDeckDuration(-5))
    // The preview drops seconds, and drops the hours when they are zero.
    assertEquals("1h2m", weathDeckPreviewDuration(3725))
    assertEquals("2m", weathDeckPreviewDuration(125))
    // 360 000 s is 100 hours, which is clamped to 99:00:00; a negative value gives all zeros.
    assertEquals(WeathDeckCountdownParts("99", "00", "00"), weathDeckCountdownParts(360_000))
    assertEquals(WeathDeckCountdownParts("00", "00", "00"), weathDeckCountdownParts(-1))
  }

  @Test
  fun textFollowsLocaleAndCountdownState() {
    // Under the default US locale known phrases are translated, an unknown phrase passes through
    // unchanged, and the currency symbol is $.
    assertEquals("Not synced", weathDeckText("未同步"))
    assertEquals("无此词", weathDeckText("无此词"))
    assertEquals("$", weathDeckCurrencySymbol())
    assertEquals("Overtime 1h2m", weathDeckCountdownText(WidgetSnapshot(sessionStatusText = "加班中", countdownLabel = "已加班时长", countdownSeconds = 3725)))
    assertTrue(weathDeckCountdownText(WidgetSnapshot(countdownLabel = "距离下班还有", countdownSeconds = 125)).endsWith(" 2m"))
    // Countdown seconds with no label mean nothing was synced, so the sync prompt is shown
    // instead.
    assertEquals("Open app to sync", weathDeckCountdownText(WidgetSnapshot(countdownSeconds = 125)))
    Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
    try {
      assertEquals("未同步", weathDeckText("未同步"))
      assertEquals("¥", weathDeckCurrencySymbol())
    } finally {
      Locale.setDefault(Locale.US)
    }
  }

  @Test
  fun milestonesCountCalendarDays() {
    // Dates are built relative to the real today, so the day counts do not depend on when the test
    // runs.
    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val today = Calendar.getInstance()
    fun shifted(days: Int) = day.format((today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, days) }.time)
    // A pay day equal to today's day of the month gives the word Payday with no unit; a start 10
    // days back and a retirement 30 days ahead give plain day counts.
    val due = weathDeckMilestoneItems(
      WidgetSnapshot(payDay = today.get(Calendar.DAY_OF_MONTH), careerStartDate = shifted(-10), retirementDate = shifted(30)),
    )
    assertEquals(listOf("Until payday", "Career", "Retire In"), due.map { it.label })
    assertEquals(listOf("Payday", "10", "30"), due.map { it.value })
    assertEquals(listOf(null, "days", "days"), due.map { it.unit })

    // A missing pay day and an impossible month both read Not set, while a retirement date that
    // cannot be parsed reads Retired.
    val unset = weathDeckMilestoneItems(WidgetSnapshot(careerStartDate = "2020-13-01", retirementDate = "someday"))
    assertEquals(listOf("Not set", "Not set", "Retired"), unset.map { it.value })
    assertEquals("Retired", weathDeckMilestoneItems(WidgetSnapshot(retirementDate = shifted(-1)))[2].value)
  }

  @Test
  fun calendarFallsBackToSampleMonthAndSwapsInNextMonth() {
    // Unparseable JSON gives a built-in sample month: 42 cells for six weeks of seven days, the
    // 1st at index 5, the 31st at index 35, day 0 from index 36 on, and one cell marked today.
    val sample = WorkdayCalendarPayload.fromJson("{broken")
    assertEquals(2026 to 8, sample.year to sample.month)
    assertEquals(42, sample.cells.size)
    assertEquals(1, sample.cells[5].day)
    assertEquals(31, sample.cells[35].day)
    assertEquals(0, sample.cells[36].day)
    assertEquals(listOf(17), sample.cells.filter { it.today }.map { it.day })
    assertEquals("rest", sample.cells[7].style)
    assertEquals("work", sample.cells[8].style)

    // A month's data that also carries the month after it in nextMonth.
    val json = """{"year":2026,"month":3,"cells":[{"day":9,"today":true}],
      "nextMonth":{"year":2026,"month":4,"weekdays":["S"],"cells":[{"day":1,"style":"work"},{"day":9,"style":"rest"}]}}"""
    // With today in the following month, the payload switches to nextMonth and drops it, pads
    // weekdays to seven with empty strings and missing cells with style empty, and marks today by
    // day number, so day 9 is today and day 1 is not.
    val april = WorkdayCalendarPayload.fromJson(json).resolvedFor(Calendar.getInstance().apply { set(2026, Calendar.APRIL, 9) })
    assertEquals(4, april.month)
    assertNull(april.nextMonth)
    assertEquals(listOf("S", "", "", "", "", "", ""), april.weekdays)
    assertEquals(listOf(false, true), april.cells.take(2).map { it.today })
    assertEquals("empty", april.cells[2].style)

    // A date in neither month keeps the first month's data but clears its today flag.
    val may = WorkdayCalendarPayload.fromJson(json).resolvedFor(Calendar.getInstance().apply { set(2026, Calendar.MAY, 9) })
    assertEquals(3, may.month)
    assertTrue(may.cells.none { it.today })
    val undated = WorkdayCalendarPayload.fromJson("""{"cells":[{"day":9,"today":true}]}""")
    // Without a year and month there is nothing to match, so resolvedFor returns the same
    // instance.
    assertSame(undated, undated.resolvedFor(Calendar.getInstance()))
  }
}
