/*
 * Refreshes the app's home-screen widgets and manages a tick alarm. updateAllWidgets asks each of
 * six provider classes to redraw by broadcasting the standard widget-update action to its own
 * instances. renderAllWidgets instead draws three widget kinds directly from a WidgetSnapshot,
 * with no broadcast. The tick alarm is identified only by the PendingIntent that tickPendingIntent
 * builds, so cancelTick removes an alarm only if it was registered with that same intent and
 * request code.
 */
package com.lzy.weathdeck.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

object WidgetUpdater {
    /**
     * The request code and ACTION_TICK together identify the tick PendingIntent; changing either
     * would leave a previously registered alarm that cancelTick can no longer match.
     */
    private const val REQUEST_CODE_TICK = 5001
    const val ACTION_TICK = "com.lzy.weathdeck.widget.ACTION_TICK"
    private const val TICK_INTERVAL_MS = 60_000L

    fun hasAnyWidget(context: Context): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return false
        val homeIds = appWidgetManager.getAppWidgetIds(ComponentName(context, HomeWidgetProvider::class.java))
        val largeIds = appWidgetManager.getAppWidgetIds(ComponentName(context, HomeLargeWidgetProvider::class.java))
        val countdownIds = appWidgetManager.getAppWidgetIds(ComponentName(context, CountdownWidgetProvider::class.java))
        // Null id arrays count as no instances; only these three providers are checked, so a home
        // screen holding only calendar, expense or milestone widgets gives false.
        return homeIds?.isNotEmpty() == true || largeIds?.isNotEmpty() == true || countdownIds?.isNotEmpty() == true
    }

    fun scheduleTick(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val triggerAt = System.currentTimeMillis() + TICK_INTERVAL_MS
        if (canScheduleExactAlarms(alarmManager)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, triggerAt, tickPendingIntent(context))
        } else {
            alarmManager.set(AlarmManager.RTC, triggerAt, tickPendingIntent(context))
        }
    }

    fun syncTicker(context: Context, snapshot: WidgetSnapshot) {
        if (snapshot.isWidgetTimerRunning && hasAnyWidget(context)) {
            scheduleTick(context)
            if (snapshot.membershipActive) startRealtimeService(context)
        } else {
            cancelTick(context)
        }
    }

    fun cancelTick(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(tickPendingIntent(context))
    }

    fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        updateProvider(context, appWidgetManager, HomeWidgetProvider::class.java)
        updateProvider(context, appWidgetManager, HomeLargeWidgetProvider::class.java)
        updateProvider(context, appWidgetManager, WorkdayCalendarWidgetProvider::class.java)
        updateProvider(context, appWidgetManager, CountdownWidgetProvider::class.java)
        updateProvider(context, appWidgetManager, ExpenseWidgetProvider::class.java)
        updateProvider(context, appWidgetManager, MilestoneWidgetProvider::class.java)
    }

    fun renderAllWidgets(context: Context, snapshot: WidgetSnapshot) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        appWidgetManager.getAppWidgetIds(ComponentName(context, HomeWidgetProvider::class.java))
            ?.forEach { HomeWidgetProvider.renderWidget(context, appWidgetManager, it, snapshot) }
        appWidgetManager.getAppWidgetIds(ComponentName(context, HomeLargeWidgetProvider::class.java))
            ?.forEach { HomeWidgetProvider.renderWidget(context, appWidgetManager, it, snapshot) }
        appWidgetManager.getAppWidgetIds(ComponentName(context, CountdownWidgetProvider::class.java))
            ?.forEach { CountdownWidgetProvider.renderWidget(context, appWidgetManager, it, snapshot) }
    }

    private fun updateProvider(context: Context, manager: AppWidgetManager, provider: Class<*>) {
        val ids = manager.getAppWidgetIds(ComponentName(context, provider))
        // Providers with no placed instances get no broadcast.
        if (ids == null || ids.isEmpty()) return
        // The explicit component sends the update to this provider alone, with exactly its own ids
        // in EXTRA_APPWIDGET_IDS, which AppWidgetProvider passes on to onUpdate.
        val intent = Intent(context, provider).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        context.sendBroadcast(intent)
    }

    private fun startRealtimeService(context: Context) {
        val intent = Intent(context, WidgetRefreshService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun canScheduleExactAlarms(alarmManager: AlarmManager): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    private fun tickPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, WidgetTickReceiver::class.java).apply {
            action = ACTION_TICK
        }
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent rather than creating a
        // second one, and FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later
        // require.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_TICK,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
