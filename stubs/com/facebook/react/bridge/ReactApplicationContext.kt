/*
 * Stand-in for React Native (not served by any registry here): the context handed to native modules. It holds the
 * modules that the host created, so a caller can find one by class or by name, and destroy
 * invalidates them all, as a closing bridge does.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
  val nativeModules = mutableListOf<NativeModule>()

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
    nativeModules.firstOrNull { moduleClass.isInstance(it) }?.let(moduleClass::cast)

  fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

  override fun destroy() {
    nativeModules.forEach { it.invalidate() }
    nativeModules.clear()
  }
}
