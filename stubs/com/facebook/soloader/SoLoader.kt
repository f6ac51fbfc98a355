/*
 * Stand-in for SoLoader, which loads React Native's native libraries on a device. Nothing native
 * is loaded here: it records each library it is asked for, by the name the mapping in
 * `externalSoMapping` gives.
 */
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping {
    fun mapLibName(libName: String): String
}

object SoLoader {
    @JvmField var externalSoMapping: ExternalSoMapping? = null
    private var context: Context? = null
    val loadedLibraries = mutableListOf<String>()

    @JvmStatic
    fun init(context: Context, flags: Int) {
        this.context = context
    }

    @JvmStatic
    fun loadLibrary(shortName: String): Boolean {
        checkNotNull(context) { "SoLoader.init was not called before loading $shortName" }
        loadedLibraries += externalSoMapping?.mapLibName(shortName) ?: shortName
        return true
    }
}
