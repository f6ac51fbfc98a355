/*
 * Main activity: on API 30 and below, back moves the task to the background and uses default
 * handling only if that fails; creation applies the theme and discards saved state.
 */
package com.belviren.app

import android.os.Build
import android.os.Bundle
import unnamed.BaseActivity

class MainActivity : BaseActivity() {

  override fun handleDefaultBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.handleDefaultBackPressed()
      }
    } else {
      super.handleDefaultBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }

}
