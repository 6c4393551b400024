/*
 * Parses workday calendar JSON into a six-week grid and picks which month to show on a given date.
 * fromJson always returns a payload, falling back to a fixed sample month when the JSON is
 * malformed. A payload may carry one following month, which resolvedFor swaps in once the date
 * reaches it, resetting every cell's today flag.
 */
package com.lzy.weathdeck.widget

import java.util.Calendar
import org.json.JSONObject

internal data class WorkdayCalendarPayload(
    val year: Int?,
    val month: Int?,
    val title: String,
    val monthLabel: String,
    val mode: String,
    val modeLabel: String,
    val summaryText: String,
    val weekdays: List<String>,
    val cells: List<WorkdayCalendarCell>,
    val nextMonth: WorkdayCalendarPayload? = null,
) {
    /**
     * Returns the payload with nextMonth cleared and today recomputed. Example: a March payload
     * with an April nextMonth, resolved on April 9, yields the April cells with only day 9
     * flagged. If neither month matches, all flags are cleared; if year or month is missing, the
     * payload comes back untouched.
     */
    fun resolvedFor(calendar: Calendar): WorkdayCalendarPayload {
        if (year == null || month == null) return this
        val todayYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, while payload months count from 1.
        val todayMonth = calendar.get(Calendar.MONTH) + 1
        val todayDay = calendar.get(Calendar.DAY_OF_MONTH)
        val activePayload = when {
            year == todayYear && month == todayMonth -> this
            nextMonth?.year == todayYear && nextMonth.month == todayMonth -> nextMonth
            else -> null
        } ?: return copy(
            cells = cells.map { it.copy(today = false) },
            nextMonth = null,
        )

        return activePayload.copy(
            cells = activePayload.cells.map { cell ->
                cell.copy(today = cell.day > 0 && cell.day == todayDay)
            },
            nextMonth = null,
        )
    }

    companion object {
        fun fromJson(json: String): WorkdayCalendarPayload {
            return try {
                parse(JSONObject(json), allowNextMonth = true)
            } catch (_: Exception) {
                // Fixed sample month used when the JSON cannot be parsed.
                val cells = (0 until 42).map { index ->
                    val dayValue = if (index in 5..35) index - 4 else 0
                    // Indices 5..35 become days 1..31 (index 5 is day 1, index 35 is day 31), and
                    // the rest stay blank; dow is the column, with columns 0 and 6 styled rest and
                    // other dated cells work.
                    val dow = index % 7
                    val styleValue = if (dayValue > 0 && dow != 0 && dow != 6) "work" else "rest"
                    WorkdayCalendarCell(
                        day = dayValue,
                        style = styleValue,
                        detail = "",
                        today = dayValue == 17,
                    )
                }
                WorkdayCalendarPayload(
                    year = 2026,
                    month = 8,
                    title = "本月工作日",
                    monthLabel = "2026年8月",
                    mode = "fixed",
                    modeLabel = "固定班次",
                    summaryText = "21 天",
                    weekdays = listOf("日", "一", "二", "三", "四", "五", "六"),
                    cells = cells,
                )
            }
        }

        private fun parse(root: JSONObject, allowNextMonth: Boolean): WorkdayCalendarPayload {
            val weekdaysArray = root.optJSONArray("weekdays")
            // This always yields seven labels; a missing array or entry becomes an empty string.
            val weekdays = (0 until 7).map { index ->
                weekdaysArray?.optString(index, "").orEmpty()
            }
            val cellsArray = root.optJSONArray("cells")
            // There are always 42 cells: extra entries are ignored, and a missing or non-object
            // entry becomes a blank cell with day 0 and style empty.
            val cells = (0 until 42).map { index ->
                val item = cellsArray?.optJSONObject(index)
                WorkdayCalendarCell(
                    day = item?.optInt("day", 0) ?: 0,
                    style = item?.optString("style", "empty") ?: "empty",
                    detail = item?.optString("detail", "") ?: "",
                    today = item?.optBoolean("today", false) ?: false,
                )
            }
            return WorkdayCalendarPayload(
                year = if (root.has("year")) root.optInt("year") else null,
                month = if (root.has("month")) root.optInt("month") else null,
                title = root.optString("title", "本月工作日"),
                monthLabel = root.optString("monthLabel", ""),
                mode = root.optString("mode", "fixed"),
                modeLabel = root.optString("modeLabel", "固定班次"),
                summaryText = root.optString("summaryText", ""),
                weekdays = weekdays,
                cells = cells,
                nextMonth = if (allowNextMonth) {
                    // The nested month is parsed with allowNextMonth false, so any deeper
                    // nextMonth is ignored.
                    root.optJSONObject("nextMonth")?.let { parse(it, allowNextMonth = false) }
                } else {
                    null
                },
            )
        }
    }
}
