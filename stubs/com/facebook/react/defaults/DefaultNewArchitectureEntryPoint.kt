/*
 * Stand-in for React Native (not served by any registry here): whether the new renderer is on; it has none.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
