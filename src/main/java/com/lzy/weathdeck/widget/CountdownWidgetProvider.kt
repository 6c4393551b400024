/*
 * Renders a countdown home-screen widget from the shared WidgetSnapshot, picking a small or medium
 * layout by the minimum width the host reports. onUpdate and onAppWidgetOptionsChanged both pass
 * the snapshot through projectedTo with the current time and hand it to renderWidget, which builds
 * the RemoteViews and publishes them. Only onUpdate also syncs WidgetUpdater's ticker, which
 * onDisabled may cancel.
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

class CountdownWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // One snapshot is read and projected per call, so every id in the batch shows the same
        // instant.
        val snapshot = WidgetSnapshot.current(context).projectedTo(System.currentTimeMillis())
        appWidgetIds.forEach { appWidgetId ->
            renderWidget(context, appWidgetManager, appWidgetId, snapshot)
        }
        // Runs after rendering, so the ticker is synced against the snapshot the widgets now
        // display.
        WidgetUpdater.syncTicker(context, snapshot)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val snapshot = WidgetSnapshot.current(context).projectedTo(System.currentTimeMillis())
        renderWidget(context, appWidgetManager, appWidgetId, snapshot)
    }

    override fun onDisabled(context: Context) {
        // The tick is cancelled only when WidgetUpdater.hasAnyWidget reports none left, because
        // HomeWidgetProvider drives the same ticker.
        if (!WidgetUpdater.hasAnyWidget(context)) {
            WidgetUpdater.cancelTick(context)
        }
    }

    companion object {
        private const val MEDIUM_MIN_WIDTH_DP = 220

        fun renderWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            snapshot: WidgetSnapshot
        ) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Missing options or key give 0, so an unmeasured widget gets the small layout; 250 dp
            // picks medium, 200 dp small.
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val layoutId = if (minWidth >= MEDIUM_MIN_WIDTH_DP) {
                R.layout.widget_countdown_medium
            } else {
                R.layout.widget_countdown_small
            }
            val views = RemoteViews(context.packageName, layoutId).apply {
                // On the status text "休息日" the title becomes the fixed "今日休息" instead of the
                // countdown label.
                val title = if (snapshot.sessionStatusText == "休息日") {
                    "今日休息"
                } else {
                    snapshot.countdownLabel
                }
                setTextViewText(R.id.countdown_title, weathDeckText(title))
                val parts = weathDeckCountdownParts(snapshot.countdownSeconds)
                setTextViewText(R.id.tile_hours, parts.hours)
                setTextViewText(R.id.tile_minutes, parts.minutes)
                setTextViewText(R.id.tile_seconds, parts.seconds)
                setViewVisibility(
                    R.id.membership_lock_overlay,
                    if (snapshot.membershipActive) View.GONE else View.VISIBLE
                )
                setOnClickPendingIntent(R.id.widget_root, launchIntent(context))
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun launchIntent(context: Context): PendingIntent {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent().setClassName(context.packageName, "com.lzy.weathdeck.MainActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 1 keeps this PendingIntent apart from the other providers' (0 and 3),
            // which wrap an equal intent; a mutability flag is mandatory on Android 12+.
            return PendingIntent.getActivity(
                context,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
