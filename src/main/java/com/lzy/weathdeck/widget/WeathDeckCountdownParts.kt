/*
 * Holds a countdown already split into hours, minutes and seconds text.
 */
package com.lzy.weathdeck.widget

data class WeathDeckCountdownParts(
    val hours: String,
    val minutes: String,
    val seconds: String
)
