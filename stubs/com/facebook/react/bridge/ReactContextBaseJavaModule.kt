/*
 * Stand-in for React Native (not served by any registry here): the base of native modules that hold their context.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  override fun invalidate() = Unit
}
