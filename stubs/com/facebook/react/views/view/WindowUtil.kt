/*
 * Stand-in for React Native's window helpers: only the edge-to-edge switch.
 */
package com.facebook.react.views.view

var edgeToEdgeFeatureFlagOn: Boolean = false
    private set

fun setEdgeToEdgeFeatureFlagOn() {
    edgeToEdgeFeatureFlagOn = true
}
