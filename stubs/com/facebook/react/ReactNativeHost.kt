/*
 * Stand-ins for React Native's host and package types: a host hands out the app's packages, and
 * a package creates its native modules for a context.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule>
}

abstract class ReactNativeHost(protected val application: Application) {
    abstract val packages: List<ReactPackage>
}
