/*
 * Null-tolerant getters for ReadableMap. Each returns the fallback when the key is absent or
 * explicitly null, so optInt("n", 5) on a map holding "n" as null gives 5.
 */
@file:JvmName("WeathDeckWidgetModuleKt")

package com.lzy.weathdeck

import com.facebook.react.bridge.ReadableMap

internal fun ReadableMap.optDouble(key: String, fallback: Double): Double {
  return if (hasKey(key) && !isNull(key)) getDouble(key) else fallback
}

internal fun ReadableMap.optInt(key: String, fallback: Int): Int {
  return if (hasKey(key) && !isNull(key)) getInt(key) else fallback
}

internal fun ReadableMap.optString(key: String, fallback: String): String {
  // getString can still return null, so the fallback is applied a second time.
  return if (hasKey(key) && !isNull(key)) getString(key) ?: fallback else fallback
}

internal fun ReadableMap.optBoolean(key: String, fallback: Boolean): Boolean {
  return if (hasKey(key) && !isNull(key)) getBoolean(key) else fallback
}
