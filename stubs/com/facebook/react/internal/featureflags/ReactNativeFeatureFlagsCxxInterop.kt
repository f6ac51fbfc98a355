/*
 * Stand-in for React Native's native feature-flag bridge: it keeps the provider it was handed.
 */
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
    var provider: Any? = null
        private set

    @JvmStatic
    fun override(provider: Any) {
        this.provider = provider
    }
}
