/*
 * One labelled widget value; a null unit hides the unit view.
 */
package com.lzy.weathdeck.widget

data class WeathDeckMilestoneItem(
    val label: String,
    val value: String,
    val unit: String?
)
