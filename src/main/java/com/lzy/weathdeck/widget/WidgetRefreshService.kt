/*
 * Keeps widgets updating once a second while a widget timer runs, as a foreground service.
 * onCreate sets up the notification channel and enters the foreground, and onStartCommand starts
 * the tick loop once. Each tick re-reads the stored snapshot, projects it to the current time,
 * saves and renders it, and then reschedules itself on the main looper. The loop stops the service
 * once membership lapses, the timer stops, or no widget remains, and onDestroy cancels any pending
 * tick.
 */
package com.lzy.weathdeck.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.lzy.weathdeck.MainActivity
import com.lzy.weathdeck.R

class WidgetRefreshService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards against posting a second tick loop when onStartCommand runs again for a service that
     * is already running.
     */
    private var tickerStarted = false

    private val tick = object : Runnable {
        override fun run() {
            val current = WidgetSnapshot.current(applicationContext)
            // Any failed condition ends the service instead of rescheduling, so no later tick
            // happens.
            if (!current.membershipActive || !current.isWidgetTimerRunning || !WidgetUpdater.hasAnyWidget(applicationContext)) {
                stopSelf()
                return
            }

            // The projection is written back before rendering, so the next tick starts from this
            // state rather than the older one.
            val projected = current.projectedTo(System.currentTimeMillis())
            WidgetSnapshot.write(applicationContext, projected)
            WidgetUpdater.renderAllWidgets(applicationContext, projected)

            // The projected snapshot is checked again, since projecting to now can end the timer;
            // otherwise the next tick comes REFRESH_INTERVAL_MS (1000 ms) later.
            if (projected.isWidgetTimerRunning) {
                handler.postDelayed(this, REFRESH_INTERVAL_MS)
            } else {
                stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // On Android O and later the channel must exist before startForeground posts the ongoing
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!tickerStarted) {
            tickerStarted = true
            handler.post(tick)
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then re-enters the foreground.
        return START_STICKY
    }

    override fun onDestroy() {
        // Removing the callback keeps a queued tick from running after the service is destroyed.
        handler.removeCallbacks(tick)
        tickerStarted = false
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.widget_refresh_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.widget_refresh_channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.widget_refresh_notification_title))
            .setContentText(getString(R.string.widget_refresh_notification_text))
            .setContentIntent(launchPendingIntent())
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    private fun launchPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return PendingIntent.getActivity(
            this,
            2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        private const val CHANNEL_ID = "widget_realtime_refresh"
        private const val NOTIFICATION_ID = 7301
        private const val REFRESH_INTERVAL_MS = 1_000L
    }
}
