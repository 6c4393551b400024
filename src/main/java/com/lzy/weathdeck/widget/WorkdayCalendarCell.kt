/*
 * One square of the workday calendar grid; day 0 marks a blank square.
 */
package com.lzy.weathdeck.widget

internal data class WorkdayCalendarCell(
    val day: Int,
    val style: String,
    val detail: String,
    val today: Boolean,
)
