/*
 * Stand-in for React Native (not served by any registry here): marks a native method that JavaScript may call.
 */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
