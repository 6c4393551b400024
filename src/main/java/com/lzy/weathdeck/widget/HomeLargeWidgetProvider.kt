/*
 * Reuses HomeWidgetProvider's rendering under a separately registered provider class.
 */
package com.lzy.weathdeck.widget

class HomeLargeWidgetProvider : HomeWidgetProvider()
