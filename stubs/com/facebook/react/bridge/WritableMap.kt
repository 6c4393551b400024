/*
 * Stand-in for React Native (not served by any registry here): a map that native code fills for JavaScript.
 */
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
}
