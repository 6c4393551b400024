/*
 * Stand-in for React Native (not served by any registry here): the base of native view managers.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
