/*
 * Checks what the app's start-up leaves behind and what its React Native host offers. It looks at
 * the feature-flag provider, the edge-to-edge switch, the loaded native library, how a
 * configuration change treats the listener cache, and whether ThermalPrinter is registered.
 */
package com.belviren.app

import android.content.res.Configuration
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.views.view.edgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.BaseFeatureFlagsProvider
import unnamed.ListenerCache

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startInstallsStableProviderAndConfigurationChangeReusesEmptyList() {
        // The exact class is compared, so a VariantFeatureFlagsProvider would fail; the default
        // stable level is expected.
        assertEquals(BaseFeatureFlagsProvider::class.java, ReactNativeFeatureFlagsCxxInterop.provider!!.javaClass)
        assertTrue(edgeToEdgeFeatureFlagOn)
        // loadLibrary only records a name after init has run, so this also shows SoLoader was
        // initialised before loading.
        assertTrue("appmodules" in SoLoader.loadedLibraries)
        val cached = ListenerCache.listeners
        assertEquals(emptyList<Any>(), cached)

        app.onConfigurationChanged(Configuration())
        // With an empty cache, a configuration change must keep that very list object.
        assertSame(cached, ListenerCache.listeners)

        // A non-empty cache is expected to make the change throw. The finally restores the list
        // because ListenerCache is a process-wide object.
        ListenerCache.listeners = listOf("listener")
        try {
            assertThrows(IllegalStateException::class.java) { app.onConfigurationChanged(Configuration()) }
        } finally {
            ListenerCache.listeners = cached
        }
    }

    @Test
    fun hostRegistersThermalPrinterOnce() {
        val host = app.reactNativeHost.value
        // Two reads of value must give one host instance.
        assertSame(host, app.reactNativeHost.value)
        val names = host.packages.flatMap { it.createNativeModules(ReactApplicationContext(app)) }.map { it.getName() }
        assertTrue("ThermalPrinter" in names)
    }
}
