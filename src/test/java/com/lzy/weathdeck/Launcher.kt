/*
 * Starts the app under Robolectric, its host here: MainActivity with the manifest's MainApplication,
 * then prints the native modules that the React Native host holds.
 * Run: mvn -q test -Dtest=Launcher
 */
package com.lzy.weathdeck

import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    println("Started ${host.mainComponentName} with native modules:")
    host.currentReactContext!!.nativeModules.forEach { println("  ${it.getName()} (${it.javaClass.simpleName})") }
  }
}
