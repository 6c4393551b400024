/*
 * Stand-in for React Native (not served by any registry here): builds the maps passed between JavaScript and native
 * code. makeNativeMap turns a JavaScript-like object, nested maps included, into a map.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>): WritableMap =
    JavaOnlyMap(map.mapValues { (_, value) -> if (value is Map<*, *>) makeNativeMap(value as Map<String, Any?>) else value }.toMutableMap())
}
