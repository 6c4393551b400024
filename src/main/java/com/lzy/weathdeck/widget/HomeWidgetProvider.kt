/*
 * Renders the main earnings widget in three sizes: large when both minimum width and height reach
 * 220 dp, medium when only width does, otherwise small. Both update callbacks project the stored
 * WidgetSnapshot to the current time and pass it to renderWidget, which builds the size-specific
 * RemoteViews, then adds the shared click target and membership overlay before publishing.
 * onUpdate also syncs WidgetUpdater's ticker, and onDisabled cancels it once none remain. The
 * class is open, so a subclass can serve as a second provider with identical behaviour.
 */
package com.lzy.weathdeck.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.lzy.weathdeck.R
import kotlin.math.roundToInt

open class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // One projected snapshot serves every id in the batch, so all instances show the same
        // moment.
        val snapshot = WidgetSnapshot.current(context).projectedTo(nowMillis(context))
        appWidgetIds.forEach { appWidgetId ->
            renderWidget(context, appWidgetManager, appWidgetId, snapshot)
        }
        // Synced after rendering, against the same snapshot the widgets just received.
        WidgetUpdater.syncTicker(context, snapshot)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val snapshot = WidgetSnapshot.current(context)
        renderWidget(context, appWidgetManager, appWidgetId, snapshot.projectedTo(nowMillis(context)))
    }

    override fun onDisabled(context: Context) {
        // Cancelled only if WidgetUpdater.hasAnyWidget finds nothing left, since the countdown
        // widget shares this ticker.
        if (!WidgetUpdater.hasAnyWidget(context)) {
            WidgetUpdater.cancelTick(context)
        }
    }

    companion object {
        private const val MEDIUM_MIN_WIDTH_DP = 220
        private const val LARGE_MIN_HEIGHT_DP = 220

        /**
         * Ignores its context and returns wall-clock milliseconds; both callbacks take their time
         * from here.
         */
        private fun nowMillis(context: Context): Long = System.currentTimeMillis()

        fun renderWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            snapshot: WidgetSnapshot
        ) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Absent options or keys read as 0, which sends an unmeasured widget to the small
            // layout.
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            // Width is tested first: 250x250 dp gives large, 250x150 medium, 180x300 small.
            val views = when {
                minWidth >= MEDIUM_MIN_WIDTH_DP && minHeight >= LARGE_MIN_HEIGHT_DP -> buildLarge(context, snapshot)
                minWidth >= MEDIUM_MIN_WIDTH_DP -> buildMedium(context, snapshot)
                else -> buildSmall(context, snapshot)
            }
            // Set after the when so all three layouts get the click target and overlay without
            // repeating the calls in each builder.
            views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context))
            views.setViewVisibility(
                R.id.membership_lock_overlay,
                if (snapshot.membershipActive) View.GONE else View.VISIBLE
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun buildSmall(context: Context, snapshot: WidgetSnapshot): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_home_small).apply {
                setTextViewText(R.id.home_currency, snapshot.currencySymbol)
                setTextViewText(
                    R.id.home_earnings,
                    weathDeckMoney(snapshot.todayDisplayEarnings, snapshot.incomePrivacyMode)
                )
                setTextViewText(R.id.home_title, weathDeckText(snapshot.todayDisplayTitle))
                // While the status text is "加班中" the overtime seconds are shown instead of the
                // work seconds.
                val duration = if (snapshot.sessionStatusText == "加班中") {
                    snapshot.overtimeDurationSeconds
                } else {
                    snapshot.workDurationSeconds
                }
                val isOvertime = snapshot.sessionStatusText == "加班中"
                // Outside overtime the status text itself serves as the label.
                val durationLabel = if (isOvertime) "加班时长" else snapshot.sessionStatusText
                setTextViewText(R.id.home_duration, weathDeckPreviewDuration(duration))
                setTextViewText(R.id.home_duration_label, weathDeckText(durationLabel))
            }
        }

        private fun buildMedium(context: Context, snapshot: WidgetSnapshot): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_home_medium).apply {
                setTextViewText(R.id.home_currency, snapshot.currencySymbol)
                setTextViewText(
                    R.id.home_earnings,
                    weathDeckMoney(snapshot.todayDisplayEarnings, snapshot.incomePrivacyMode)
                )
                setTextViewText(R.id.home_title, weathDeckText(snapshot.todayDisplayTitle))
                // Medium always shows work duration under a fixed label, whatever the session
                // status, and adds the countdown.
                setTextViewText(R.id.home_countdown, weathDeckCountdownText(snapshot))
                setTextViewText(R.id.home_duration, weathDeckPreviewDuration(snapshot.workDurationSeconds))
                setTextViewText(R.id.home_duration_label, weathDeckText("已搬砖"))
                // Builds symbol, amount and "/HR", e.g. a symbol, "42.50" and "/HR" joined without
                // spaces.
                setTextViewText(
                    R.id.home_rate,
                    snapshot.currencySymbol +
                        weathDeckMoney(snapshot.hourlyRate, snapshot.incomePrivacyMode) +
                        "/HR"
                )
            }
        }

        private fun buildLarge(context: Context, snapshot: WidgetSnapshot): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_home_large).apply {
                setTextViewText(R.id.home_header_title, snapshot.homeHeaderTitle)
                setTextViewText(R.id.home_status_label, snapshot.homeStatusLabel)
                setTextViewText(R.id.home_title, weathDeckText(snapshot.todayDisplayTitle))
                setTextViewText(R.id.home_currency, snapshot.currencySymbol)
                setTextViewText(
                    R.id.home_earnings,
                    weathDeckMoney(snapshot.todayDisplayEarnings, snapshot.incomePrivacyMode)
                )
                // Progress 0.456 becomes 46; 1.2 becomes 120 and is clamped to 100; false keeps
                // the bar determinate.
                setProgressBar(R.id.home_progress, 100, (snapshot.homeProgress * 100).roundToInt().coerceIn(0, 100), false)
                setTextViewText(R.id.home_countdown_label, weathDeckText(snapshot.countdownLabel))
                setTextViewText(R.id.home_countdown_value, weathDeckDuration(snapshot.countdownSeconds))
                // Uses the same rounding as the bar value, so 0.456 shows "46%".
                setTextViewText(R.id.home_progress_percent, "${(snapshot.homeProgress * 100).roundToInt()}%")
                // Metric labels and values are set as already formatted in the snapshot, without
                // weathDeckText.
                setTextViewText(R.id.home_metric_1_label, snapshot.homeMetric1Label)
                setTextViewText(R.id.home_metric_1_value, snapshot.homeMetric1Value)
                setTextViewText(R.id.home_metric_2_label, snapshot.homeMetric2Label)
                setTextViewText(R.id.home_metric_2_value, snapshot.homeMetric2Value)
                setTextViewText(R.id.home_metric_3_label, snapshot.homeMetric3Label)
                setTextViewText(R.id.home_metric_3_value, snapshot.homeMetric3Value)
            }
        }

        private fun launchIntent(context: Context): PendingIntent {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent().setClassName(context.packageName, "com.lzy.weathdeck.MainActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 0 separates this PendingIntent from those of the countdown (1) and
            // expense (3) widgets.
            return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
