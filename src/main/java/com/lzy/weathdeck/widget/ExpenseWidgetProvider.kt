/*
 * Renders an expense widget with this month's and today's spending, in a small or medium layout
 * chosen by minimum width. Both callbacks read WidgetSnapshot.current and call renderWidget
 * directly, without projectedTo and without touching WidgetUpdater's ticker.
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

class ExpenseWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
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
        renderWidget(context, appWidgetManager, appWidgetId, WidgetSnapshot.current(context))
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
            // A missing options bundle or key yields 0, falling back to the small layout; 220 dp
            // or more selects medium.
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val layoutId = if (minWidth >= MEDIUM_MIN_WIDTH_DP) {
                R.layout.widget_expense_medium
            } else {
                R.layout.widget_expense_small
            }
            val views = RemoteViews(context.packageName, layoutId).apply {
                // The currency symbol is concatenated outside weathDeckMoney, so it appears
                // whatever that call returns under incomePrivacyMode.
                setTextViewText(R.id.expense_monthly_value, snapshot.currencySymbol + weathDeckMoney(snapshot.monthlyExpense, snapshot.incomePrivacyMode))
                setTextViewText(R.id.expense_monthly_label, weathDeckText("本月总支出"))
                setTextViewText(R.id.expense_today_label, weathDeckText("今日支出"))
                setTextViewText(R.id.expense_today_value, snapshot.currencySymbol + weathDeckMoney(snapshot.todayExpense, snapshot.incomePrivacyMode))
                setOnClickPendingIntent(R.id.widget_root, launchIntent(context))
                // The lock overlay covers the widget only while membership is inactive.
                setViewVisibility(
                    R.id.membership_lock_overlay,
                    if (snapshot.membershipActive) View.GONE else View.VISIBLE
                )
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun launchIntent(context: Context): PendingIntent {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent().setClassName(context.packageName, "com.lzy.weathdeck.MainActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 3 keeps this PendingIntent distinct from the countdown (1) and home (0)
            // widgets' ones, which wrap an equal launch intent.
            return PendingIntent.getActivity(
                context,
                3,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
