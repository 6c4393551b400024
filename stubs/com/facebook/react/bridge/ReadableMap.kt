/*
 * Stand-in for React Native (not served by any registry here): a map that JavaScript hands to a native
 * method, read by key.
 */
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
}
