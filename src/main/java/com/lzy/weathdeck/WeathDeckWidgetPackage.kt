/*
 * Gives React Native two native modules, a new WeathDeckWidgetModule and WeathDeckMembershipModule
 * built for the given context, and contributes no view managers.
 */
package com.lzy.weathdeck

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class WeathDeckWidgetPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(WeathDeckWidgetModule(reactContext), WeathDeckMembershipModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
