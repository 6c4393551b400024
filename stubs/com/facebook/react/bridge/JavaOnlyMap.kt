/*
 * Stand-in for React Native (not served by any registry here): a WritableMap held in a plain Java map; JavaScript
 * numbers arrive as doubles and are read back as either type.
 */
package com.facebook.react.bridge

class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
  override fun hasKey(name: String): Boolean = values.containsKey(name)
  override fun isNull(name: String): Boolean = values[name] == null
  override fun getBoolean(name: String): Boolean = values[name] as Boolean
  override fun getDouble(name: String): Double = (values[name] as Number).toDouble()
  override fun getInt(name: String): Int = (values[name] as Number).toInt()
  override fun getString(name: String): String? = values[name] as String?
  override fun getMap(name: String): ReadableMap? = values[name] as ReadableMap?
  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun toString(): String = values.toString()
}
