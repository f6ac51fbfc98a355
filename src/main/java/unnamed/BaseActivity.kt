/*
 * The base of the app's activities: the system back press goes through handleDefaultBackPressed,
 * whose base form is the Activity's own default back handling.
 */
package unnamed

import android.app.Activity

open class BaseActivity : Activity() {

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        handleDefaultBackPressed()
    }

    open fun handleDefaultBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
