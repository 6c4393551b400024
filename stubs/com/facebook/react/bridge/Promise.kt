/*
 * Stand-in for React Native (not served by any registry here): settles the JavaScript promise of a native method.
 * The caller that stands in for JavaScript implements it.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}
