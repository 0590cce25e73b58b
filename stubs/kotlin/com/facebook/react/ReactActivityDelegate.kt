// Stand-in for React Native's ReactActivityDelegate: starts the JavaScript app's main component
// in its activity. Here it keeps what the component was started with, for the host to read.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import expo.modules.splashscreen.SplashScreenManager

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  /** The component shown, or null before onCreate. */
  var loadedComponent: String? = null
    private set
  /** The saved state the component was started with. */
  var savedState: Bundle? = null
    private set
  /** Whether the splash screen was registered on the activity when the component loaded. */
  var loadedUnderSplash = false
    private set

  open fun onCreate(savedInstanceState: Bundle?) {
    loadedUnderSplash = SplashScreenManager.registeredOn === activity
    savedState = savedInstanceState
    loadedComponent = mainComponentName
  }
}
