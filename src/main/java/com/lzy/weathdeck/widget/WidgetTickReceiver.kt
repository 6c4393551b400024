/*
 * Handles system time, time-zone, date-change and boot broadcasts, plus any other action, which it
 * treats as a periodic tick. Time events refresh every widget and resync the ticker from the
 * current snapshot. A tick moves the snapshot forward to now, stores it and refreshes the widgets.
 * It then schedules the next tick or cancels ticking.
 */
package com.lzy.weathdeck.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetTickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        when (intent?.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED -> {
                // 时间/时区/换日/开机：刷新全部小组件并重新同步计时
                WidgetUpdater.updateAllWidgets(appContext)
                WidgetUpdater.syncTicker(appContext, WidgetSnapshot.current(appContext))
            }

            else -> {
                // 周期刷新：按当前时间重新投影快照并写回
                val now = System.currentTimeMillis()
                // The stored snapshot is projected to the current time and written back before all
                // widgets are refreshed.
                val snapshot = WidgetSnapshot.current(appContext).projectedTo(now)
                WidgetSnapshot.write(appContext, snapshot)
                WidgetUpdater.updateAllWidgets(appContext)

                // 计时已停止或没有小组件时取消定时刷新
                if (snapshot.isWidgetTimerRunning && WidgetUpdater.hasAnyWidget(appContext)) {
                    // Ticks continue only while the timer runs and at least one widget exists;
                    // otherwise the pending tick is cancelled so no further wakeups occur.
                    WidgetUpdater.scheduleTick(appContext)
                } else {
                    WidgetUpdater.cancelTick(appContext)
                }
            }
        }
    }
}
