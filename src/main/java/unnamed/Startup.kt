/*
 * The pieces MainApplication's start-up runs through: the stability level and its settings, the
 * feature-flag providers the level chooses between, the entry point, the listener cache and the
 * registry of listener providers, and the errors start-up throws.
 */
package unnamed

import com.facebook.soloader.SoLoader

/** The `when` in MainApplication.onCreate gives each ordinal its feature-flag provider. */
enum class StabilityLevel { STABLE, CANARY, EXPERIMENTAL }

object StabilitySettings {
    var level: StabilityLevel = StabilityLevel.STABLE
}

/** The default feature flags; the argument selects a variant of them. */
open class BaseFeatureFlagsProvider(val variant: Int)

class VariantFeatureFlagsProvider(variant: Int) : BaseFeatureFlagsProvider(variant)

object EntryPoint {
    /** Loads the app's native entry library; SoLoader must be initialised first. */
    fun load() {
        SoLoader.loadLibrary("appmodules")
    }
}

object IterationErrors {
    fun unexpectedElement(iterator: Iterator<*>): IllegalStateException =
        IllegalStateException("Unexpected element: ${iterator.next()}")
}

object ListenerCache {
    var listeners: List<*>? = null
}

object ProviderRegistry {
    fun interface Provider {
        fun createListeners(): List<*>
    }

    private val registered = mutableListOf<Provider>()

    fun providers(): List<Provider> = registered
}
