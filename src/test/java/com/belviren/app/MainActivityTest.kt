/*
 * Checks that MainActivity uses AppTheme and that a back press finishes it on Robolectric's SDK
 * but not on SDK 30.
 */
package com.belviren.app

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensWithAppThemeAndHandlesBackBySdk() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, activity.themeResId)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is read when the code runs, so setting it by reflection sends the second
        // activity down the older-SDK path. The finally restores it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            old.onBackPressed()
            assertFalse(old.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
