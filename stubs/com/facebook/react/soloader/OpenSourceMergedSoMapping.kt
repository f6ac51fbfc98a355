/*
 * Stand-in for React Native's mapping of library names to merged native libraries. The stand-in
 * SoLoader has no native libraries to merge, so each name maps to itself.
 */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
    override fun mapLibName(libName: String): String = libName
}
