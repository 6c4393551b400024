/*
 * Renders the milestone home-screen widget from a WidgetSnapshot. onUpdate and
 * onAppWidgetOptionsChanged both read the current snapshot and pass each widget id to
 * renderWidget, which is public so other code can push a snapshot directly. renderWidget picks a
 * small or medium layout from the widget's reported minimum width and fills three label, value and
 * unit slots. It then attaches a tap intent that opens the app, toggles a lock overlay from
 * membership state, and hands the views to AppWidgetManager.
 */
package com.lzy.weathdeck.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.lzy.weathdeck.R

class MilestoneWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // One snapshot is read per update call and shared by every id in the batch, so all those
        // widgets show the same data.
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
        // Resizing changes the reported minimum width, so the widget is rebuilt to pick the
        // matching layout.
        renderWidget(context, appWidgetManager, appWidgetId, WidgetSnapshot.current(context))
    }

    companion object {
        /**
         * Width threshold in dp between the two layouts: a widget reporting 250 dp gets the medium
         * layout, one reporting 180 dp gets the small one.
         */
        private const val MEDIUM_MIN_WIDTH_DP = 220

        fun renderWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            snapshot: WidgetSnapshot
        ) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // A missing options bundle or missing key falls back to 0, which always selects the
            // small layout.
            val minWidthDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val views = if (minWidthDp >= MEDIUM_MIN_WIDTH_DP) {
                buildMedium(context, snapshot)
            } else {
                buildSmall(context, snapshot)
            }
            // The click intent and overlay are set on whichever layout was built, so each layout
            // is expected to define widget_root and membership_lock_overlay.
            views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context))
            // The overlay covers the widget while membership is inactive and is removed from the
            // layout when it is active.
            views.setViewVisibility(
                R.id.membership_lock_overlay,
                if (snapshot.membershipActive) View.GONE else View.VISIBLE
            )
            // updateAppWidget replaces the widget's whole view set, so everything shown must
            // already be set on views above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Fills the three slots of the small layout. Items are read by index 0 to 2, so a list
         * with fewer than three entries throws IndexOutOfBoundsException, and any further entries
         * are ignored.
         */
        private fun buildSmall(context: Context, snapshot: WidgetSnapshot): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_milestone_small)
            val items = weathDeckMilestoneItems(snapshot)

            views.setTextViewText(R.id.milestone_label_1, items[0].label)
            views.setTextViewText(R.id.milestone_value_1, items[0].value)
            // A null unit becomes empty text and the unit view is set to GONE, collapsing its
            // space.
            views.setTextViewText(R.id.milestone_unit_1, items[0].unit.orEmpty())
            views.setViewVisibility(
                R.id.milestone_unit_1,
                if (items[0].unit == null) View.GONE else View.VISIBLE
            )

            views.setTextViewText(R.id.milestone_label_2, items[1].label)
            views.setTextViewText(R.id.milestone_value_2, items[1].value)
            views.setTextViewText(R.id.milestone_unit_2, items[1].unit.orEmpty())
            views.setViewVisibility(
                R.id.milestone_unit_2,
                if (items[1].unit == null) View.GONE else View.VISIBLE
            )

            views.setTextViewText(R.id.milestone_label_3, items[2].label)
            views.setTextViewText(R.id.milestone_value_3, items[2].value)
            views.setTextViewText(R.id.milestone_unit_3, items[2].unit.orEmpty())
            views.setViewVisibility(
                R.id.milestone_unit_3,
                if (items[2].unit == null) View.GONE else View.VISIBLE
            )

            return views
        }

        /**
         * Same fill as buildSmall but on the medium layout, except that a missing unit uses
         * INVISIBLE, which keeps the unit view's space reserved instead of collapsing it.
         */
        private fun buildMedium(context: Context, snapshot: WidgetSnapshot): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_milestone_medium)
            val items = weathDeckMilestoneItems(snapshot)

            views.setTextViewText(R.id.milestone_label_1, items[0].label)
            views.setTextViewText(R.id.milestone_value_1, items[0].value)
            views.setTextViewText(R.id.milestone_unit_1, items[0].unit.orEmpty())
            views.setViewVisibility(
                R.id.milestone_unit_1,
                if (items[0].unit == null) View.INVISIBLE else View.VISIBLE
            )

            views.setTextViewText(R.id.milestone_label_2, items[1].label)
            views.setTextViewText(R.id.milestone_value_2, items[1].value)
            views.setTextViewText(R.id.milestone_unit_2, items[1].unit.orEmpty())
            views.setViewVisibility(
                R.id.milestone_unit_2,
                if (items[1].unit == null) View.INVISIBLE else View.VISIBLE
            )

            views.setTextViewText(R.id.milestone_label_3, items[2].label)
            views.setTextViewText(R.id.milestone_value_3, items[2].value)
            views.setTextViewText(R.id.milestone_unit_3, items[2].unit.orEmpty())
            views.setViewVisibility(
                R.id.milestone_unit_3,
                if (items[2].unit == null) View.INVISIBLE else View.VISIBLE
            )

            return views
        }

        /**
         * Prefers the package's launcher intent; if none is resolved, it targets MainActivity by
         * explicit component name.
         */
        private fun launchIntent(context: Context): PendingIntent {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent().apply {
                    component = ComponentName(context.packageName, "com.lzy.weathdeck.MainActivity")
                }
            // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
            // reuses the activity if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
            // IMMUTABLE stops the holder from altering the intent.
            return PendingIntent.getActivity(
                context,
                4,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
