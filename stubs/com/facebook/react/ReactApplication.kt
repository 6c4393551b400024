/*
 * Stand-in for React Native (not served by any registry here): the Application that gives the host.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
