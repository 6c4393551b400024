/*
 * Stand-in for React Native (not served by any registry here): starts the host from an activity. onCreate asks the
 * activity's Application for its host and starts it with the root component; onDestroy ends it.
 */
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  open val mainComponentName: String?,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactNativeHost.startReactApplication(mainComponentName)
  }

  open fun onDestroy() {
    (activity.application as ReactApplication).reactNativeHost.destroy()
  }
}
