/*
 * The app's Application: gives the React Native host its packages.
 */
package com.lzy.weathdeck

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

/**
 * Only getPackages is overridden, and WeathDeckWidgetPackage is the single package it returns; the
 * rest of the host's setup comes from DefaultReactNativeHost.
 */
class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(WeathDeckWidgetPackage())
  }
}
