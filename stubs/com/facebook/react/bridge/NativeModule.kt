/*
 * Stand-in for React Native (not served by any registry here): a native module, found by its name.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
  fun invalidate()
}
