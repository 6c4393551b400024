package com.lzy.weathdeck

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.os.Looper
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records how a promise settled, as the JS side would see it. */
class RecordingPromise : Promise {
  var settled = 0
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled++
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    settled++
    this.code = code
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts MainActivity and returns the module that the app's own host created. */
fun <T : NativeModule> startedModule(type: Class<T>): T {
  Robolectric.buildActivity(MainActivity::class.java).setup()
  return (app as ReactApplication).reactNativeHost.currentReactContext!!.getNativeModule(type)!!
}

/** The text that a placed widget shows in one of its views. */
fun widgetText(widgetId: Int, viewId: Int): String =
  shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

fun call(block: (Promise) -> Unit): RecordingPromise = RecordingPromise().also(block)

/**
 * Robolectric hands an explicit broadcast to every receiver whose filter matches its action, so each
 * provider would draw into the others' ids; Android hands it to its component alone, as this does.
 */
fun deliverWidgetUpdates() {
  shadowOf(Looper.getMainLooper()).idle()
  shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }.forEach {
    (Class.forName(it.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, it)
  }
  shadowOf(app).clearBroadcastIntents()
}
