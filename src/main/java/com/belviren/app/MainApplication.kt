/*
 * On startup the application sets the stability level, initialises SoLoader with the merged
 * native-library mapping, installs the feature-flag provider chosen by that level, loads the entry
 * point and turns on edge-to-edge. After startup and on every configuration change it builds or
 * reuses the cached listener list and throws if that list holds any element.
 */
package com.belviren.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactNativeHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import java.io.IOException
import java.util.Collections
import java.util.Locale
import unnamed.AppFunction
import unnamed.BaseFeatureFlagsProvider
import unnamed.EntryPoint
import unnamed.IterationErrors
import unnamed.ListenerCache
import unnamed.ProviderRegistry
import unnamed.StabilityLevel
import unnamed.StabilitySettings
import unnamed.VariantFeatureFlagsProvider

class MainApplication : Application() {

  val reactNativeHost: Lazy<ReactNativeHost> = lazy(AppFunction(14, this))

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The list comes from the shared cache, so the first caller builds it and later callers reuse
    // it; a single element is enough to throw.
    val iterator = ensureListenerList().iterator()
    if (iterator.hasNext()) {
      throw IterationErrors.unexpectedElement(iterator)
    }
  }

  override fun onCreate() {
    super.onCreate()

    try {
      // Both paths give STABLE: "stable" uppercases to "STABLE", and the catch also assigns STABLE
      // if the lookup fails.
      StabilitySettings.level = StabilityLevel.valueOf("stable".uppercase(Locale.ROOT))
    } catch (_: IllegalArgumentException) {
      StabilitySettings.level = StabilityLevel.STABLE
    }

    try {
      // The mapping is assigned under the SoLoader class lock and before init, so init runs with
      // it already in place.
      synchronized(SoLoader::class.java) {
        SoLoader.externalSoMapping = OpenSourceMergedSoMapping
      }
      // An IOException here is rethrown unchecked, so application startup stops instead of
      // continuing without native libraries.
      SoLoader.init(this, 0)
    } catch (e: IOException) {
      throw RuntimeException(e)
    }

    // Feature flag overrides are chosen by the stability level's ordinal.
    when (StabilitySettings.level.ordinal) {
      // Ordinal 0 gets the base provider and ordinals 1 and 2 get the variant provider with
      // argument 0 or 1.
      0 -> ReactNativeFeatureFlagsCxxInterop.override(BaseFeatureFlagsProvider(0))
      1 -> ReactNativeFeatureFlagsCxxInterop.override(VariantFeatureFlagsProvider(0))
      2 -> ReactNativeFeatureFlagsCxxInterop.override(VariantFeatureFlagsProvider(1))
      else -> {
        // Any other ordinal throws, so EntryPoint.load, edge-to-edge and the listener check are
        // all skipped.
        throw NoWhenBranchMatchedException()
      }
    }

    EntryPoint.load()

    setEdgeToEdgeFeatureFlagOn()

    val iterator = ensureListenerList().iterator()
    if (iterator.hasNext()) {
      throw IterationErrors.unexpectedElement(iterator)
    }
  }

  // Builds the listener list on first use and caches it.
  private fun ensureListenerList(): Iterable<*> {
    // A non-null cached list is returned as is; otherwise every registered provider's
    // createListeners is called once and the new list is stored in the cache.
    return ListenerCache.listeners
        ?: ArrayList<Any?>().also { list ->
          for (provider in ProviderRegistry.providers()) {
            provider.createListeners()
            list.addAll(Collections.EMPTY_LIST)
          }
          ListenerCache.listeners = list
        }
  }

}
