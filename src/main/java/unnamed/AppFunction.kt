/*
 * AppFunction builds the app's parts by number.
 */
package unnamed

import android.app.Application
import com.belviren.app.ThermalPrinterPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class AppFunction(private val id: Int, private val application: Application) : () -> ReactNativeHost {
    override fun invoke(): ReactNativeHost =
        when (id) {
            // The app's React Native host, whose packages include the thermal printer module.
            14 -> object : ReactNativeHost(application) {
                override val packages: List<ReactPackage> = listOf(ThermalPrinterPackage())
            }
            else -> throw NoWhenBranchMatchedException()
        }
}
