/*
 * Stand-in for React Native (not served by any registry here): the default host that an app's Application extends.
 */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application)
