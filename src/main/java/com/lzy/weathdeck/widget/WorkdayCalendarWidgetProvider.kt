/*
 * Renders the workday calendar widget. Both callbacks read WidgetSnapshot.current, resolve its
 * calendar payload for today and pass it to renderWidget, which draws the title, month, weekday
 * row and the six-week grid into a bitmap on the single image view, then adds the tap target and
 * membership overlay like the other providers.
 */
package com.lzy.weathdeck.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.lzy.weathdeck.R
import java.util.Calendar

class WorkdayCalendarWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Read once before the loop, so every id in this batch is drawn from the same stored
        // snapshot.
        val snapshot = WidgetSnapshot.current(context)
        appWidgetIds.forEach { appWidgetId ->
            renderWidget(context, appWidgetManager, appWidgetId, snapshot)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // newOptions is not read and the bitmap has a fixed size, so a resize just redraws the
        // same picture for this one id.
        renderWidget(context, appWidgetManager, appWidgetId, WidgetSnapshot.current(context))
    }

    companion object {
        /**
         * The drawing has a fixed size; the grid gets HEIGHT_PX minus HEADER_PX, which is 570 px,
         * split into six rows of 95 px each.
         */
        private const val WIDTH_PX = 700
        private const val HEIGHT_PX = 700
        private const val HEADER_PX = 130f

        fun renderWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            snapshot: WidgetSnapshot
        ) {
            // The tests show that unparseable JSON yields a sample month and that resolvedFor
            // moves today's flag or switches to nextMonth by the device date; the bitmap only
            // draws what comes out.
            val payload = WorkdayCalendarPayload.fromJson(snapshot.workdayCalendarJson)
                .resolvedFor(Calendar.getInstance())
            val views = RemoteViews(context.packageName, R.layout.widget_workday_calendar_large).apply {
                setImageViewBitmap(R.id.workday_calendar_image, drawCalendar(payload))
                setOnClickPendingIntent(R.id.widget_root, launchIntent(context))
                setViewVisibility(
                    R.id.membership_lock_overlay,
                    if (snapshot.membershipActive) View.GONE else View.VISIBLE
                )
            }
            // updateAppWidget replaces this id's whole RemoteViews, so the image, the tap target
            // and the overlay state must all be set again on every redraw.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Seven columns by six rows under a header; work days, rest days and other cells get their
         * own colours, and today is ringed.
         */
        internal fun drawCalendar(payload: WorkdayCalendarPayload): Bitmap {
            // A fresh ARGB_8888 bitmap is made on every redraw, at 700 × 700 × 4 bytes, about 1.96
            // MB.
            val bitmap = Bitmap.createBitmap(WIDTH_PX, HEIGHT_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.rgb(28, 32, 44))
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 34f }
            // The title is passed through weathDeckText for the locale, while the month label is
            // drawn exactly as the payload gives it.
            canvas.drawText(weathDeckText(payload.title), 24f, 48f, text)
            // One Paint is reused: it is left-aligned for the title, right-aligned for the month,
            // then centred for every later text, including the day numbers in the loop below.
            text.textAlign = Paint.Align.RIGHT
            canvas.drawText(payload.monthLabel, WIDTH_PX - 24f, 48f, text)
            text.textAlign = Paint.Align.CENTER
            // Gives 100 px per column; with the 130 px header, each row is (700 − 130) / 6 = 95
            // px.
            val cellWidth = WIDTH_PX / 7f
            val cellHeight = (HEIGHT_PX - HEADER_PX) / 6f
            // Column i is centred at 100·i + 50 on baseline 110, inside the header.
            payload.weekdays.forEachIndexed { column, label ->
                canvas.drawText(label, cellWidth * column + cellWidth / 2, 110f, text)
            }
            val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.rgb(255, 214, 10)
            }
            val detail = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 20f; textAlign = Paint.Align.CENTER
            }
            // Cells are laid out row-major by list index, for example index 12 → column 5, row 1 →
            // left = 504, top = 130 + 95 + 4 = 229.
            payload.cells.forEachIndexed { index, cell ->
                if (cell.day <= 0) return@forEachIndexed
                // A 4 px inset on each side leaves an 8 px gap between neighbouring cells.
                val left = cellWidth * (index % 7) + 4
                val top = HEADER_PX + cellHeight * (index / 7) + 4
                val right = left + cellWidth - 8
                val bottom = top + cellHeight - 8
                // Only the styles "work" and "rest" get their own colour; any other style,
                // including "empty", is grey.
                fill.color = when (cell.style) {
                    "work" -> Color.rgb(52, 120, 246)
                    "rest" -> Color.rgb(60, 160, 90)
                    else -> Color.rgb(70, 74, 88)
                }
                canvas.drawRoundRect(left, top, right, bottom, 12f, 12f, fill)
                // The ring is stroked over the same rounded rectangle after the fill, so it stays
                // visible.
                if (cell.today) canvas.drawRoundRect(left, top, right, bottom, 12f, 12f, ring)
                // The day number sits 40 px below the cell top in the 34 px header paint; the
                // detail line sits 10 px above the bottom in 20 px text.
                canvas.drawText(cell.day.toString(), (left + right) / 2, top + 40f, text)
                if (cell.detail.isNotEmpty()) canvas.drawText(cell.detail, (left + right) / 2, bottom - 10f, detail)
            }
            return bitmap
        }

        private fun launchIntent(context: Context): PendingIntent {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent().setClassName(context.packageName, "com.lzy.weathdeck.MainActivity")
            // NEW_TASK is needed because a widget click starts the activity from outside any task;
            // SINGLE_TOP reuses the activity when it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 5 keeps this PendingIntent apart from the other providers' (0, 1, 3, 4).
            return PendingIntent.getActivity(
                context,
                5,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
