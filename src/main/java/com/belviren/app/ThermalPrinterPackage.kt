/*
 * Registers ThermalPrinterModule with React Native: the app's host hands this package out, and
 * React Native calls it for the modules of a new context.
 */
package com.belviren.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class ThermalPrinterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule> =
        listOf(ThermalPrinterModule(reactContext))
}
