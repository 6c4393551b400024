/*
 * Stand-in for React Native (not served by any registry here): the host part only, with no JavaScript engine.
 * startReactApplication records the root component, creates the packages' native modules in a
 * new ReactApplicationContext and keeps it as currentReactContext; destroy invalidates them.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(protected val application: Application) {
  var mainComponentName: String? = null
    private set
  var currentReactContext: ReactApplicationContext? = null
    private set

  protected abstract fun getPackages(): List<ReactPackage>

  fun startReactApplication(componentName: String?) {
    mainComponentName = componentName
    if (currentReactContext != null) return
    val context = ReactApplicationContext(application)
    getPackages().forEach { context.nativeModules += it.createNativeModules(context) }
    currentReactContext = context
  }

  fun destroy() {
    currentReactContext?.destroy()
    currentReactContext = null
  }
}
