/*
 * Stand-ins for React Native's bridge types, which carry values between JavaScript and native
 * modules. Maps and arrays hold what is put into them and print as Kotlin collections do.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class WritableMap : LinkedHashMap<String, Any?>() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }

    fun putInt(key: String, value: Int) {
        put(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        put(key, value)
    }
}

class WritableArray : ArrayList<Any?>() {
    fun pushMap(map: WritableMap?) {
        add(map)
    }
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = WritableMap()

    @JvmStatic fun createArray(): WritableArray = WritableArray()
}

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base)

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) {
    abstract fun getName(): String
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
